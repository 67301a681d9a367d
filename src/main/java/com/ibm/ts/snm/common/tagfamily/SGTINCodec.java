package com.ibm.ts.snm.common.tagfamily;

import static com.ibm.ts.snm.common.enumerator.DecimalEnumerator.isDigits;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * SGTIN-96 tag URIs: urn:epc:tag:sgtin-96:filter.companyPrefix.itemReference.serial, where the
 * company prefix and the item reference (indicator digit first) have 13 digits together and the
 * serial is a decimal without leading zeros, at most 2^38 - 1.
 * A tag prefix is urn:epc:tag:sgtin-96:filter.companyPrefix.itemReference. (with the last dot).
 */
public class SGTINCodec extends EPCCodec {

	/** Digits of company prefix and item reference together. */
	private static final int DIGITS = 13;

	public SGTINCodec() {
		super("urn:epc:tag:sgtin-96:");
	}

	protected String getSerialSeparator() {
		return ".";
	}

	/**
	 * Appends each number, without leading zeros, to the prefix.
	 * @throws ImplementationException when the prefix is not an SGTIN-96 one or a number is not
	 *         decimal or above 2^38 - 1.
	 */
	public String[] encode(String tagPrefix, String[] numbers) throws ImplementationException {
		String[] fields = getFields(tagPrefix);
		// Four fields with an empty last one mean the prefix must end with the dot.
		if (fields == null || fields.length != 4 || !isFilterValue(fields[0]) || !isCompanyPrefix(fields[1])
				|| !isDigits(fields[2]) || fields[1].length() + fields[2].length() != DIGITS
				|| fields[3].length() != 0) {
			throw badPrefix(tagPrefix);
		}
		// A null number array gives an empty result.
		String[] tags = new String[(numbers == null) ? 0 : numbers.length];
		for (int i = 0; i < tags.length; i++) {
			String serial = toCanonical(numbers[i]);
			// Leading zeros are stripped here but rejected by decodeTag, so every encoded tag
			// decodes again.
			if (serial == null || !isInRange(serial)) {
				throw badSerial(numbers[i], tagPrefix);
			}
			tags[i] = tagPrefix + serial;
		}
		return tags;
	}

	/**
	 * Resource identifier companyPrefix.itemReference; serial number = the serial field.
	 * Reason code 2 for no SGTIN-96 tag URI (also a serial with leading zeros or above 2^38 - 1).
	 */
	protected Object decodeTag(String tagString) {
		String[] fields = getFields(tagString);
		if (fields == null || fields.length != 4 || !isFilterValue(fields[0]) || !isCompanyPrefix(fields[1])
				|| !isDigits(fields[2]) || fields[1].length() + fields[2].length() != DIGITS || !isDigits(fields[3])
				|| (fields[3].length() > 1 && fields[3].charAt(0) == '0') || !isInRange(fields[3])) {
			return NOT_A_TAG;
		}
		return new EPCTag(fields[1] + "." + fields[2], fields[3], tagString);
	}

	/** A canonical decimal not above 2^38 - 1. */
	private static boolean isInRange(String serial) {
		// The length test comes first so Long.parseLong never overflows. 2^38 - 1 is 274877906943,
		// twelve digits, so longer serials are out of range anyway.
		return serial.length() <= 12 && Long.parseLong(serial) <= SGTINTagFamily.MAX_SGTIN_96_SERIAL;
	}
}
