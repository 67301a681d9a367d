package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * Thrown when a rule name is already used.
 */
public class DuplicateRuleNameException extends RuleValidationException {

	/**
	 * A RuleValidationException, so handlers of that type also catch it.
	 */
	public DuplicateRuleNameException(String message, String description, String suggestion) {
		super(message, description, suggestion);
	}
}
