package com.ibm.ts.snm.common.tagfamily;

import static com.ibm.ts.snm.common.enumerator.DecimalEnumerator.isDigits;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * SSCC-96 tag URIs: urn:epc:tag:sscc-96:filter.companyPrefix.serialReference, where the company
 * prefix and the serial reference have 17 digits together and the serial reference is the
 * extension digit followed by the serial number, padded with zeros.
 * A tag prefix is urn:epc:tag:sscc-96:filter.companyPrefix.extensionDigit
 */
public class SSCCCodec extends EPCCodec {

	/** Digits of company prefix and serial reference together. */
	private static final int DIGITS = 17;

	public SSCCCodec() {
		super("urn:epc:tag:sscc-96:");
	}

	/**
	 * Empty because the serial number follows the extension digit directly, with no dot. For
	 * example, prefix ...0.0614141.1 and serial 42 give ...0.0614141.1000000042.
	 */
	protected String getSerialSeparator() {
		return "";
	}

	/**
	 * Appends each number, padded to the digits the prefix leaves, to the prefix.
	 * @throws ImplementationException when the prefix is not an SSCC-96 one or a number is not
	 *         decimal or does not fit.
	 */
	public String[] encode(String tagPrefix, String[] numbers) throws ImplementationException {
		String[] fields = getFields(tagPrefix);
		// The prefix must have three fields: the filter, the company prefix and exactly one
		// extension digit. Anything else is rejected before any number is looked at.
		if (fields == null || fields.length != 3 || !isFilterValue(fields[0]) || !isCompanyPrefix(fields[1])
				|| fields[2].length() != 1 || !isDigits(fields[2])) {
			throw badPrefix(tagPrefix);
		}
		// This is how many digits are left for the serial number. Take 17 digits, minus the
		// company prefix, minus the extension digit. A 7-digit prefix leaves 17 - 7 - 1 = 9, so 42
		// is written as 000000042.
		int width = DIGITS - fields[1].length() - 1;
		// A null array of numbers gives an empty result rather than an exception.
		String[] tags = new String[(numbers == null) ? 0 : numbers.length];
		StringBuilder tag = new StringBuilder();
		for (int i = 0; i < tags.length; i++) {
			String serial = toCanonical(numbers[i]);
			// A null from toCanonical is rejected the same way as a serial longer than the width.
			// Either one stops the whole batch, so no tags are returned.
			if (serial == null || serial.length() > width) {
				throw badSerial(numbers[i], tagPrefix);
			}
			// The builder is reused for every tag, so it must be cleared of the previous tag
			// first.
			tag.setLength(0);
			tag.append(tagPrefix);
			for (int k = serial.length(); k < width; k++) {
				tag.append('0');
			}
			tags[i] = tag.append(serial).toString();
		}
		return tags;
	}

	/**
	 * Resource identifier companyPrefix.extensionDigit; serial number = the serial reference
	 * after the extension digit, without leading zeros. Reason code 2 for no SSCC-96 tag URI.
	 */
	protected Object decodeTag(String tagString) {
		String[] fields = getFields(tagString);
		if (fields == null || fields.length != 3 || !isFilterValue(fields[0]) || !isCompanyPrefix(fields[1])
				|| !isDigits(fields[2]) || fields[1].length() + fields[2].length() != DIGITS) {
			return NOT_A_TAG;
		}
		// The first digit of the serial reference is the extension digit and goes into the
		// resource identifier. The rest is the serial number.
		return new EPCTag(fields[1] + "." + fields[2].charAt(0), toCanonical(fields[2].substring(1)), tagString);
	}
}
