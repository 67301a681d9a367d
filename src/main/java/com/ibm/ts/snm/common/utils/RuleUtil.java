package com.ibm.ts.snm.common.utils;

import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RuleComparator;

/**
 * Helpers for rules and blacklists.
 */
public class RuleUtil {

	/** The ids of start to end that the blacklist covers, in id order. */
	public static List getOverLappingRange(Rule blRule, String start, String end, IEnumerator enumerator,
			IRulesValidator validator) throws OutOfBoundsException {
		// getRangeSize(a, b) is at least 1 exactly when b is not before a
		String from = enumerator.getRangeSize(start, blRule.getStart_id(), blRule) > 1 ? blRule.getStart_id() : start;
		String to = enumerator.getRangeSize(end, blRule.getEnd_id(), blRule) > 1 ? end : blRule.getEnd_id();
		long size = enumerator.getRangeSize(from, to, blRule);
		// Below 1 means the ranges do not meet, so no ids are covered.
		if (size < 1) {
			return new ArrayList();
		}
		// Indexes 0 to size - 1 counted from from. The result is copied into an ArrayList because
		// Arrays.asList is fixed-size.
		return new ArrayList(Arrays.asList(enumerator.getNumbers(from, blRule, 0, size - 1)));
	}

	/**
	 * A new rule holding the blacklist (its name, id, resource and type) with its range in the
	 * encoding and id type of rule. The range is cut at the largest serial of rule's tag family;
	 * the start is "" when no id of the blacklist can be written in rule's id type.
	 * @throws ParseException when the id collator cannot be built
	 */
	public static Rule getEquivalentBLRule(Rule rule, Rule blRule) throws ParseException {
		Rule equivalent = new Rule();
		equivalent.setRule_id(blRule.getRule_id());
		equivalent.setRule_name(blRule.getRule_name());
		equivalent.setResource_id(blRule.getResource_id());
		equivalent.setRule_type(blRule.getRule_type());
		equivalent.setSysWideRule(blRule.isSysWideRule());
		equivalent.setEncoding_type(rule.getEncoding_type());
		equivalent.setIdtype(rule.getIdtype());
		String start = blRule.getStart_id();
		String end = blRule.getEnd_id();
		// An id that cannot be written in rule's id type leaves start "" and end unset.
		if (blRule.getIdtype() != rule.getIdtype() || !isId(start, rule) || !isId(end, rule)) {
			equivalent.setStart_id("");
			return equivalent;
		}
		String max = getMaxSerial(rule.getEncoding_type());
		if (max != null) {
			Collator comparator = RuleComparator.getRuleComparator().getComparator();
			// The comparison uses the rule comparator's collator, the same ordering used for rule
			// ranges. A blacklist that starts past the family's largest serial covers nothing.
			if (comparator.compare(start, max) > 0) {
				equivalent.setStart_id("");
				return equivalent;
			}
			if (comparator.compare(end, max) > 0) {
				// The end is cut to the family maximum, e.g. 9999999999 for SSCC-96.
				end = max;
			}
		}
		equivalent.setStart_id(start);
		equivalent.setEnd_id(end);
		return equivalent;
	}

	/** The largest numeric serial of the encoding's tag family, or null for an encoding of none. */
	private static String getMaxSerial(String encoding) {
		try {
			return Long.toString(TagFamilyFactory.getInstance().getTagFamily(encoding).getMaxNumericEncodingID());
		} catch (EncodingTypeNotSupportedException e) {
			// An unsupported encoding gives no maximum, so the range is kept uncut.
			return null;
		}
	}

	/** True when id is an id of rule's id type. */
	private static boolean isId(String id, Rule rule) {
		try {
			// Only called to see whether it throws; a range of an id to itself is valid exactly
			// when the id is.
			SIDEnumerator.getEnumerator(rule).getRangeSize(id, id, rule);
			return true;
		} catch (OutOfBoundsException e) {
			return false;
		}
	}
}
