package com.ibm.ts.snm.common.managers;

import java.util.List;

import com.ibm.ts.snm.common.jaxrpc.exception.EventGenerationFailureException;

/**
 * Builds the reserve and unreserve events of tags and delivers them.
 */
public class ReserveEventsManager {

	public String generateReserveEvents(String encodingFormat, String[] tags, boolean oneEventPerEPC)
			throws EventGenerationFailureException {
		throw new UnsupportedOperationException("TODO");
	}

	public String generateUnreserveEvents(String encodingFormat, String[] tags, boolean oneEventPerEPC)
			throws EventGenerationFailureException {
		throw new UnsupportedOperationException("TODO");
	}

	public void deliverEvents(List<String> eventsXml) throws EventGenerationFailureException {
		throw new UnsupportedOperationException("TODO");
	}
}
