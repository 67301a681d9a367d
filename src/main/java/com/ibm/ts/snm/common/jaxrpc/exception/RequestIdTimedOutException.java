package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a request has expired.
 */
public class RequestIdTimedOutException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public RequestIdTimedOutException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
