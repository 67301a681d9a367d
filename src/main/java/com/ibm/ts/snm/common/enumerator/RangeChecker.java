package com.ibm.ts.snm.common.enumerator;

import java.util.HashMap;
import java.util.Set;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Range and set arithmetic over the ids of a rule.
 */
public class RangeChecker {

	public HashMap narrowRange(String blStart, String blEnd, Rule blRule, Rule rule) throws OutOfBoundsException,
			InvalidRangeException {
		throw new UnsupportedOperationException("TODO");
	}

	public HashMap getRangeOverlapSequential(String aStart, String aEnd, String bStart, String bEnd, Rule rule)
			throws OutOfBoundsException, InvalidRangeException {
		throw new UnsupportedOperationException("TODO");
	}

	public Set createSet(String start, String end, Rule rule) throws OutOfBoundsException, InvalidRangeException {
		throw new UnsupportedOperationException("TODO");
	}

	public Set createSet(int[] blob, String blockStart, long fromPos, long toPos, Rule rule)
			throws OutOfBoundsException {
		throw new UnsupportedOperationException("TODO");
	}

	public void getResidualSet(Set remove, Set target) throws OutOfBoundsException {
		throw new UnsupportedOperationException("TODO");
	}

	public Set getOverlapRandom(Set a, Set b) throws OutOfBoundsException {
		throw new UnsupportedOperationException("TODO");
	}

	public Set getOverlapRandom(String blockStart, String blockEnd, long fromPos, long toPos, Rule rule, int[] blob,
			String blStart, String blEnd, Set capturedIndexes) throws OutOfBoundsException {
		throw new UnsupportedOperationException("TODO");
	}

	public int[] getRandomArray() throws ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}
}
