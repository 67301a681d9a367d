package com.ibm.ts.snm.common.enumerator;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Enumerator of numeric ids (ID_TYPE 0): decimal numbers 0 to Long.MAX_VALUE, written
 * without leading zeros. Leading zeros are accepted on input.
 */
public class DecimalEnumerator extends SIDEnumerator {

	/**
	 * Stateless, so one shared instance serves every rule of this id type.
	 */
	private static final DecimalEnumerator enumerator = new DecimalEnumerator();

	private DecimalEnumerator() {
		super("0123456789");
	}

	public static DecimalEnumerator getInstance() {
		return enumerator;
	}

	@Override
	public String getNthNumber(String start, Rule rule, long n) throws OutOfBoundsException {
		// n may be negative. add rejects results below 0 or past Long.MAX_VALUE. For example,
		// ("007", 5) gives "12", and the rule is not read.
		return toId(add(toValue(start), n, start));
	}

	@Override
	public String getNextNumber(String id, Rule rule) throws OutOfBoundsException {
		return getNthNumber(id, rule, 1);
	}

	@Override
	public String getPrevNumber(String id, Rule rule) throws OutOfBoundsException {
		return getNthNumber(id, rule, -1);
	}

	/** end - start + 1: 0 or less when end comes before start. */
	@Override
	public long getRangeSize(String start, String end, Rule rule) throws OutOfBoundsException {
		// For example, "5".."9" gives 5, and "9".."5" gives -3.
		return toValue(end) - toValue(start) + 1;
	}

	/** The ids start + fromIndex to start + toIndex; none when toIndex is below fromIndex. */
	@Override
	public String[] getNumbers(String start, Rule rule, long fromIndex, long toIndex) throws OutOfBoundsException {
		long first = add(toValue(start), fromIndex, start);
		// Checks that the last id also fits in a long before the array is allocated; the sum is
		// discarded.
		add(first, toIndex - fromIndex, start);
		String[] ids = new String[count(fromIndex, toIndex)];
		for (int k = 0; k < ids.length; k++) {
			ids[k] = toId(first + k);
		}
		return ids;
	}

	/** Element k is blockStart + blob[from + k], for k = 0 to to - from. */
	@Override
	public String[] getNumbers(String blockStart, Rule rule, int[] blob, long from, long to)
			throws OutOfBoundsException {
		long base = toValue(blockStart);
		String[] ids = new String[count(from, to)];
		for (int k = 0; k < ids.length; k++) {
			// Blob entries are offsets from blockStart. For example, blockStart "1000" with
			// blob[from] = 37 gives "1037". A from past the blob's end throws
			// ArrayIndexOutOfBoundsException.
			ids[k] = toId(add(base, blob[(int) from + k], blockStart));
		}
		return ids;
	}

	/**
	 * The value of a numeric id.
	 * @throws OutOfBoundsException when id is not a string of decimal digits within a long
	 */
	public long toValue(String id) throws OutOfBoundsException {
		// Checked before parseLong, which would also accept a sign and non-ASCII digits. Only too
		// many digits reach the catch.
		if (isDigits(id)) {
			try {
				return Long.parseLong(id);
			} catch (NumberFormatException e) {
				throw outOfBounds(id);
			}
		}
		IMessage message = RFIDICMessages.getMessage(46048, id);
		throw new OutOfBoundsException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/** Whether text is one or more decimal digits. */
	public static boolean isDigits(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	private String toId(long value) {
		return Long.toString(value);
	}

	private long add(long value, long n, String start) throws OutOfBoundsException {
		long sum;
		try {
			sum = Math.addExact(value, n);
		} catch (ArithmeticException e) {
			throw outOfBounds(start + " + " + n);
		}
		// Catches results below zero, as in getPrevNumber("0").
		if (sum < 0) {
			throw outOfBounds(start + " + " + n);
		}
		return sum;
	}

	private int count(long from, long to) throws OutOfBoundsException {
		if (to < from) {
			return 0;
		}
		// At most Integer.MAX_VALUE ids fit in one array.
		if (to - from >= Integer.MAX_VALUE) {
			throw outOfBounds(from + " - " + to);
		}
		return (int) (to - from + 1);
	}

	private OutOfBoundsException outOfBounds(String what) {
		IMessage message = RFIDICMessages.getMessage(46061, what);
		return new OutOfBoundsException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}
}
