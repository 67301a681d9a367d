package com.ibm.ts.snm.common.utils;

import java.text.ParseException;
import java.util.List;

import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Helpers for rules and blacklists.
 */
public class RuleUtil {

	/** The ids of start to end that the blacklist covers. */
	public static List getOverLappingRange(Rule blRule, String start, String end, IEnumerator enumerator,
			IRulesValidator validator) throws OutOfBoundsException {
		throw new UnsupportedOperationException("TODO");
	}

	/** The blacklist's range in the rule's encoding and id format. */
	public static Rule getEquivalentBLRule(Rule rule, Rule blRule) throws ParseException {
		throw new UnsupportedOperationException("TODO");
	}
}
