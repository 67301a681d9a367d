package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when no further id space is available.
 */
public class IDSpaceNotAvailableException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public IDSpaceNotAvailableException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
