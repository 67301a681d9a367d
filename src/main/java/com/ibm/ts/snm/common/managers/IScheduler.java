package com.ibm.ts.snm.common.managers;

/**
 * Expires the requests that are not confirmed in time.
 */
public interface IScheduler {

	/**
	 * Starts the expiry of the request; remove withdraws it.
	 */
	void schedule(long requestId);

	void remove(long requestId);
}
