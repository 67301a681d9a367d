package com.ibm.ts.snm.common.enumerator;

import java.util.Map;

import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Gives the enumerator of a rule's id type.
 */
public class SIDEnumerator {

	public static IEnumerator getEnumerator(Rule rule) throws OutOfBoundsException {
		throw new UnsupportedOperationException("TODO");
	}

	public static SIDEnumerator getSIDEnumerator(Rule rule) {
		throw new UnsupportedOperationException("TODO");
	}

	public Map getValueVsIndex() {
		throw new UnsupportedOperationException("TODO");
	}
}
