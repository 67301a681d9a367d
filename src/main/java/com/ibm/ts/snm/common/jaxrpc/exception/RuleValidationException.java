package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a rule is not valid.
 */
public class RuleValidationException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public RuleValidationException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
