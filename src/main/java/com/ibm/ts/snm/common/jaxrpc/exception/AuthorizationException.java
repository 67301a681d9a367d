package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when the user is not allowed to use a rule.
 */
public class AuthorizationException extends ImplementationException {

	/**
	 * Passes message, description and suggestion unchanged to ImplementationException.
	 */
	public AuthorizationException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
