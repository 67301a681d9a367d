package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Id arithmetic in the id format of a rule.
 */
public interface IEnumerator {

	/** The id n steps after start (n = 0 gives start). */
	String getNthNumber(String start, Rule rule, long n) throws OutOfBoundsException, InvalidRangeException;

	/**
	 * Throws OutOfBoundsException when the id after the given one falls outside the encoding's
	 * range.
	 */
	String getNextNumber(String id, Rule rule) throws OutOfBoundsException;

	/**
	 * Throws OutOfBoundsException when the id before the given one falls outside the encoding's
	 * range.
	 */
	String getPrevNumber(String id, Rule rule) throws OutOfBoundsException;

	/** The number of ids from start to end, both included. */
	long getRangeSize(String start, String end, Rule rule) throws OutOfBoundsException;

	/** The ids at the offsets fromIndex to toIndex from start. */
	String[] getNumbers(String start, Rule rule, long fromIndex, long toIndex) throws OutOfBoundsException;

	/** The ids at the offsets blob[from] to blob[to] from blockStart. */
	String[] getNumbers(String blockStart, Rule rule, int[] blob, long from, long to) throws OutOfBoundsException;
}
