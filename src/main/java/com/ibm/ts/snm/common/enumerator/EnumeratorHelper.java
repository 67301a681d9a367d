package com.ibm.ts.snm.common.enumerator;

import java.util.Map;

/**
 * Compares ids in the alphabet of their rule.
 */
public class EnumeratorHelper {

	/**
	 * The order of bound against serial, read as numbers written in the alphabet of valueVsIndex
	 * (character to digit value): positive when serial comes before bound, 0 when equal, negative
	 * after, so serial lies in start..end when diff(serial, start) &lt;= 0 and diff(serial, end)
	 * &gt;= 0. A serial with a character outside the alphabet is no id of the rule: it counts as
	 * coming before every bound.
	 */
	public static int diff(String serial, String bound, Map valueVsIndex) {
		int[] s = digits(serial, valueVsIndex);
		int[] b = digits(bound, valueVsIndex);
		// Checked before the bound, so when both are invalid the result is 1.
		if (s == null) {
			return 1;
		}
		if (b == null) {
			return -1;
		}
		int sFirst = firstSignificant(s);
		int bFirst = firstSignificant(b);
		// Leading zeros are ignored, so "007" equals "7". More significant digits means a larger
		// id, so "10" comes after "9".
		int lengthDiff = (b.length - bFirst) - (s.length - sFirst);
		if (lengthDiff != 0) {
			return Integer.signum(lengthDiff);
		}
		for (int i = 0; i < s.length - sFirst; i++) {
			if (s[sFirst + i] != b[bFirst + i]) {
				return Integer.signum(b[bFirst + i] - s[sFirst + i]);
			}
		}
		return 0;
	}

	/** The digit values of id, or null when it is empty or a character is not in the alphabet. */
	private static int[] digits(String id, Map valueVsIndex) {
		// An empty id is treated like one with a character outside the alphabet.
		if (id.length() == 0) {
			return null;
		}
		int[] values = new int[id.length()];
		for (int i = 0; i < values.length; i++) {
			Integer value = (Integer) valueVsIndex.get(Character.valueOf(id.charAt(i)));
			if (value == null) {
				return null;
			}
			values[i] = value.intValue();
		}
		return values;
	}

	/** The position of the first digit that is not a leading zero (the last digit at most). */
	private static int firstSignificant(int[] values) {
		int i = 0;
		// An all-zero id keeps its last digit, so "000" has length 1, like "0".
		while (i < values.length - 1 && values[i] == 0) {
			i++;
		}
		return i;
	}
}
