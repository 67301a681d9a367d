package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a resource does not exist.
 */
public class ResourceNotFoundException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public ResourceNotFoundException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
