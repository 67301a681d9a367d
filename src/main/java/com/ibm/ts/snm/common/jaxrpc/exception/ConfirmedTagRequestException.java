package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a tag request has already been confirmed.
 */
public class ConfirmedTagRequestException extends ImplementationException {

	/**
	 * A subtype of ImplementationException, so catching that also catches this.
	 */
	public ConfirmedTagRequestException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
