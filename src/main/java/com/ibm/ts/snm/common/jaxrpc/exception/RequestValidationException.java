package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a request is not valid.
 */
public class RequestValidationException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public RequestValidationException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
