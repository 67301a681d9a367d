package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when an id range is invalid.
 */
public class InvalidRangeException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public InvalidRangeException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
