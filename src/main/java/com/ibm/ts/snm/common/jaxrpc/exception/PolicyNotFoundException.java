package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a policy does not exist.
 */
public class PolicyNotFoundException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public PolicyNotFoundException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
