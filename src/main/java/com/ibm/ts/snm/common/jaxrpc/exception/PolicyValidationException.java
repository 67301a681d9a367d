package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a policy is not valid.
 */
public class PolicyValidationException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public PolicyValidationException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
