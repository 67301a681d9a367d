package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * Gives the rule validator of an encoding.
 */
public class RuleValidatorFactory {

	private static final RuleValidatorFactory factory = new RuleValidatorFactory();

	private RuleValidatorFactory() {
	}

	public static RuleValidatorFactory getRuleValidatorFactory() {
		return factory;
	}

	public IRulesValidator getRuleValidator(String encodingType) throws ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}
}
