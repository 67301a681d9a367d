package com.ibm.ts.snm.common.managers;

import java.util.List;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Rule checks of one encoding.
 */
public interface IRulesValidator {

	/**
	 * isUpdate is true for a rule that already exists; NumericRulesValidator then skips its
	 * duplicate-name check.
	 */
	void validate(Rule rule, boolean isUpdate) throws RuleValidationException, ImplementationException,
			DatabaseException;

	/** Throws when the rule's priority is taken by one of the rules. */
	void checkExistingPriorities(Rule rule, List rules) throws RuleValidationException;

	/** Throws when the rule overlaps one of the rules. */
	boolean isNoOverlapFound(Rule rule, List rules) throws RuleValidationException;

	/** The rules that overlap the rule, each as "RULENAME(start-end)". */
	List getOverlappingRules(Rule rule, List rules) throws ImplementationException;

	/** True when the two inclusive ranges share no id. */
	boolean checkNoOverlap(String start1, String end1, String start2, String end2) throws ImplementationException;

	/** Normalises an id so that string order is id order. */
	String varyLength(String id) throws ImplementationException;
}
