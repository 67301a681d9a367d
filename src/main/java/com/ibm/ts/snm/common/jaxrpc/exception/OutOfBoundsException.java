package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when an id is outside the range of the encoding.
 */
public class OutOfBoundsException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public OutOfBoundsException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
