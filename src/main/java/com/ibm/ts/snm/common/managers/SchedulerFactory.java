package com.ibm.ts.snm.common.managers;

/**
 * Gives the scheduler that expires unconfirmed requests.
 */
public class SchedulerFactory {

	private static final SchedulerFactory factory = new SchedulerFactory();

	private SchedulerFactory() {
	}

	public static SchedulerFactory getInstance() {
		return factory;
	}

	public IScheduler getScheduler() {
		throw new UnsupportedOperationException("TODO");
	}
}
