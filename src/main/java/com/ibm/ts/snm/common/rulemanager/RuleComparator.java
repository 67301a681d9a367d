package com.ibm.ts.snm.common.rulemanager;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;

/**
 * Gives the collator that orders ids in id order.
 */
public class RuleComparator {

	/** Collation rules of the id alphabet: the decimal digits in ascending order. */
	private static final String ID_RULES = "< 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";

	/**
	 * Built eagerly; the collator itself is built on the first request.
	 */
	private static final RuleComparator comparator = new RuleComparator();

	private Collator collator;

	private RuleComparator() {
	}

	public static RuleComparator getRuleComparator() {
		return comparator;
	}

	/**
	 * A collator that orders numeric ids as numbers, both as written and in the zero-padded form
	 * of IRulesValidator.varyLength: leading zeros are skipped, a shorter id comes first, ids of
	 * one length follow the alphabet's collation rules.
	 * @throws ParseException when the collation rules cannot be built
	 */
	public synchronized Collator getComparator() throws ParseException {
		// Synchronized so only one collator is built. A ParseException leaves the field null, so
		// the next call tries again.
		if (collator == null) {
			collator = new IdCollator(ID_RULES);
		}
		return collator;
	}

	/**
	 * Compares ids by their length without leading zeros first, then by the collation rules.
	 */
	private static class IdCollator extends RuleBasedCollator {

		IdCollator(String rules) throws ParseException {
			super(rules);
		}

		@Override
		public synchronized int compare(String source, String target) {
			String s = stripZeros(source);
			String t = stripZeros(target);
			// "0042" against "123": "42" is shorter, so the result is -1 without collation.
			if (s.length() != t.length()) {
				return s.length() < t.length() ? -1 : 1;
			}
			return super.compare(s, t);
		}

		private static String stripZeros(String id) {
			int i = 0;
			// Stops before the last character, so "000" becomes "0" and never the empty string.
			while (i < id.length() - 1 && id.charAt(i) == '0') {
				i++;
			}
			return id.substring(i);
		}
	}
}
