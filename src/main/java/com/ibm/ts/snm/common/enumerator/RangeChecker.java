package com.ibm.ts.snm.common.enumerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Range and set arithmetic over the ids of a rule. Ranges are inclusive; only the id type of
 * the rule is read, and its bounds by narrowRange.
 */
public class RangeChecker {

	/**
	 * Number of ids in a parent block of a random ID space: the length of its shuffled blob.
	 */
	public static final int BLOCK_SIZE = 1000;

	/**
	 * One Random shared by all instances and threads.
	 */
	private static final Random random = new Random();

	/**
	 * The blacklist range blStart..blEnd clipped to the range of rule, where a null bound of the
	 * rule leaves that side open: a map of the start to the end, or null when they are disjoint.
	 */
	public HashMap narrowRange(String blStart, String blEnd, Rule blRule, Rule rule) throws OutOfBoundsException,
			InvalidRangeException {
		// Throws for any rule whose id type has no enumerator.
		SIDEnumerator enumerator = SIDEnumerator.forRule(rule);
		String start = blStart;
		String end = blEnd;
		// For example, blacklist 5..50 with rule 10..40 gives {10=40}, and with rule 60..80 it
		// gives null.
		if (rule.getStart_id() != null && enumerator.compare(rule.getStart_id(), start) > 0) {
			start = rule.getStart_id();
		}
		if (rule.getEnd_id() != null && enumerator.compare(rule.getEnd_id(), end) < 0) {
			end = rule.getEnd_id();
		}
		return toRange(enumerator, start, end);
	}

	/**
	 * The ids that aStart..aEnd and bStart..bEnd share: a map of the later start to the earlier
	 * end (the Strings given), or null when they are disjoint.
	 */
	public HashMap getRangeOverlapSequential(String aStart, String aEnd, String bStart, String bEnd, Rule rule)
			throws OutOfBoundsException, InvalidRangeException {
		SIDEnumerator enumerator = SIDEnumerator.forRule(rule);
		// On equal values a's Strings are kept. For example, 1..10 and 5..20 give {5=10}.
		String start = enumerator.compare(aStart, bStart) >= 0 ? aStart : bStart;
		String end = enumerator.compare(aEnd, bEnd) <= 0 ? aEnd : bEnd;
		return toRange(enumerator, start, end);
	}

	private HashMap toRange(SIDEnumerator enumerator, String start, String end) {
		// Compared as numbers, so "007".."7" is a one-id range.
		if (enumerator.compare(start, end) > 0) {
			return null;
		}
		HashMap range = new HashMap();
		range.put(start, end);
		return range;
	}

	/** All ids from start to end. */
	public Set createSet(String start, String end, Rule rule) throws OutOfBoundsException, InvalidRangeException {
		IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);
		// For example, "3".."5" has size 3, so indexes 0..2. An end before start gives a size of 0
		// or less, hence an empty set.
		return toSet(enumerator.getNumbers(start, rule, 0, enumerator.getRangeSize(start, end, rule) - 1));
	}

	/** The ids at the blob positions fromPos to toPos of a parent block starting at blockStart. */
	public Set createSet(int[] blob, String blockStart, long fromPos, long toPos, Rule rule)
			throws OutOfBoundsException {
		return toSet(SIDEnumerator.getEnumerator(rule).getNumbers(blockStart, rule, blob, fromPos, toPos));
	}

	private Set toSet(String[] ids) {
		Set set = new HashSet();
		for (int i = 0; i < ids.length; i++) {
			set.add(ids[i]);
		}
		return set;
	}

	/** Takes the ids of remove out of target. */
	public void getResidualSet(Set remove, Set target) throws OutOfBoundsException {
		// A null on either side does nothing. target is changed in place.
		if (remove != null && target != null) {
			target.removeAll(remove);
		}
	}

	/** A new set of the ids in both a and b. */
	public Set getOverlapRandom(Set a, Set b) throws OutOfBoundsException {
		// a and b are left unchanged. A null set gives an empty result.
		Set overlap = new HashSet();
		if (a != null && b != null) {
			overlap.addAll(a);
			overlap.retainAll(b);
		}
		return overlap;
	}

	/**
	 * The ids at the blob positions fromPos to toPos of a parent block starting at blockStart
	 * that lie in blStart..blEnd; the position of each is added to capturedIndexes as an Integer.
	 */
	public Set getOverlapRandom(String blockStart, String blockEnd, long fromPos, long toPos, Rule rule, int[] blob,
			String blStart, String blEnd, Set capturedIndexes) throws OutOfBoundsException {
		SIDEnumerator enumerator = SIDEnumerator.forRule(rule);
		String[] ids = enumerator.getNumbers(blockStart, rule, blob, fromPos, toPos);
		Set hits = new HashSet();
		for (int k = 0; k < ids.length; k++) {
			// Both bounds are inclusive. blockEnd is not read.
			if (enumerator.compare(ids[k], blStart) >= 0 && enumerator.compare(ids[k], blEnd) <= 0) {
				hits.add(ids[k]);
				// Records blob positions, not offsets, so capturedIndexes must be a modifiable
				// Set.
				capturedIndexes.add(Integer.valueOf((int) fromPos + k));
			}
		}
		return hits;
	}

	/** A new random permutation of 0 to BLOCK_SIZE - 1. */
	public int[] getRandomArray() throws ImplementationException {
		int[] blob = new int[BLOCK_SIZE];
		for (int i = 0; i < blob.length; i++) {
			blob[i] = i;
		}
		// Fisher-Yates shuffle: j is drawn from 0..i, so every value 0..999 appears exactly once.
		for (int i = blob.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = blob[i];
			blob[i] = blob[j];
			blob[j] = swap;
		}
		return blob;
	}
}
