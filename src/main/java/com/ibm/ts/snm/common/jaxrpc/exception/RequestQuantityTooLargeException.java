package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when the requested quantity is too large.
 */
public class RequestQuantityTooLargeException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public RequestQuantityTooLargeException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
