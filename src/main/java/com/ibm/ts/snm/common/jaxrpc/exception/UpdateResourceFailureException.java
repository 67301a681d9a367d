package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a resource cannot be updated.
 */
public class UpdateResourceFailureException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public UpdateResourceFailureException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
