package com.ibm.ts.snm.common.enumerator;

import java.util.Map;

/**
 * Compares ids in the alphabet of their rule.
 */
public class EnumeratorHelper {

	/** Negative when serial comes before bound, 0 when equal, positive after. */
	public static int diff(String serial, String bound, Map valueVsIndex) {
		throw new UnsupportedOperationException("TODO");
	}
}
