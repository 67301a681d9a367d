package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a group does not exist.
 */
public class GroupNotFoundException extends ImplementationException {

	/**
	 * Hands all three strings unchanged to ImplementationException, which keeps them.
	 */
	public GroupNotFoundException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
