package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a range is asked for a random request.
 */
public class RandomSerialIdRetrievalNotSupportedException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public RandomSerialIdRetrievalNotSupportedException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
