package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a policy name is already used, or the group already has a policy.
 */
public class DuplicatePolicyNameException extends PolicyValidationException {

	/**
	 * A PolicyValidationException, so handlers of that type also catch it.
	 */
	public DuplicatePolicyNameException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
