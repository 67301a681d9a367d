package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a request does not exist.
 */
public class UnknownRequestIdException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public UnknownRequestIdException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
