package com.ibm.ts.snm.common.enumerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Base of the enumerators: an id is a String over the alphabet of the rule's id type, and ids
 * are ordered as numbers written in that alphabet. Gives the enumerator of a rule's id type.
 */
public abstract class SIDEnumerator implements IEnumerator {

	/** ID_TYPE of numeric (decimal) ids, the only id type of the SSCC-96 and SGTIN-96 serials. */
	public static final int NUMERIC_ID_TYPE = 0;

	/**
	 * Unmodifiable because the enumerator is a shared singleton and getValueVsIndex hands this map
	 * out.
	 */
	private final Map valueVsIndex;

	/**
	 * @param alphabet the digits of the id type in ascending order; the first one is the zero
	 */
	protected SIDEnumerator(String alphabet) {
		// A repeated character would keep its last position.
		Map map = new HashMap();
		for (int i = 0; i < alphabet.length(); i++) {
			map.put(Character.valueOf(alphabet.charAt(i)), Integer.valueOf(i));
		}
		valueVsIndex = Collections.unmodifiableMap(map);
	}

	/**
	 * The enumerator for the rule's id type; only the id type is read, so a rule holding nothing
	 * else will do.
	 * @throws OutOfBoundsException when the id type has no enumerator
	 */
	public static IEnumerator getEnumerator(Rule rule) throws OutOfBoundsException {
		return forRule(rule);
	}

	/**
	 * The enumerator for the rule's id type, for rules already validated.
	 * @throws IllegalArgumentException when the id type has no enumerator
	 */
	public static SIDEnumerator getSIDEnumerator(Rule rule) {
		// Turns the checked exception into an unchecked one. Only the message is kept, not the
		// cause.
		try {
			return forRule(rule);
		} catch (OutOfBoundsException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	static SIDEnumerator forRule(Rule rule) throws OutOfBoundsException {
		// Only NUMERIC_ID_TYPE has an enumerator. Every other id type, and a null rule, gets the
		// exception.
		if (rule != null && rule.getIdtype() == NUMERIC_ID_TYPE) {
			return DecimalEnumerator.getInstance();
		}
		IMessage message = RFIDICMessages.getMessage(46060, rule == null ? "null" : Integer.toString(rule.getIdtype()));
		throw new OutOfBoundsException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/** Character to its digit value in the alphabet of this id type. */
	public Map getValueVsIndex() {
		return valueVsIndex;
	}

	/** Negative, 0 or positive as id a comes before, equals or comes after id b. */
	public int compare(String a, String b) {
		// diff is positive when its first argument comes before its second, so the arguments are
		// swapped. For example, compare("10", "9") is positive. An id with a character outside the
		// alphabet compares before every valid id.
		return EnumeratorHelper.diff(b, a, valueVsIndex);
	}
}
