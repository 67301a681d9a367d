package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a rule does not exist.
 */
public class RuleNotFoundException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public RuleNotFoundException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
