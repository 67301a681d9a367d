package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a resource already exists.
 */
public class DuplicateResourceException extends ImplementationException {

	/**
	 * A subtype of ImplementationException; its handlers catch this too.
	 */
	public DuplicateResourceException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
