package com.ibm.ts.snm.common.rulemanager;

import java.text.Collator;
import java.text.ParseException;

/**
 * Gives the collator that orders ids in id order.
 */
public class RuleComparator {

	private static final RuleComparator comparator = new RuleComparator();

	private RuleComparator() {
	}

	public static RuleComparator getRuleComparator() {
		return comparator;
	}

	public Collator getComparator() throws ParseException {
		throw new UnsupportedOperationException("TODO");
	}
}
