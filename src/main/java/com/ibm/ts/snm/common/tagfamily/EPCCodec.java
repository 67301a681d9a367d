package com.ibm.ts.snm.common.tagfamily;

import static com.ibm.ts.snm.common.enumerator.DecimalEnumerator.isDigits;

import java.util.HashMap;
import java.util.Map;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.managers.IEncoder;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.ITagDecoder;
import com.ibm.ts.snm.common.managers.ITagRequest;

/**
 * Encodes serial numbers into EPC tag URIs (EPC Tag Data Standard) of one encoding and decodes
 * such URIs. A tag prefix is the literal start of each tag of a request: the URI up to the serial.
 */
public abstract class EPCCodec implements IEncoder, ITagDecoder {

	/**
	 * Reason code of a string that is no valid tag URI of this encoding (another scheme, a
	 * malformed field or a serial out of range); the number managers use "3" and "4".
	 */
	public static final String NOT_A_TAG = "2";

	/** The URI up to the fields, e.g. urn:epc:tag:sscc-96: */
	private final String header;

	protected EPCCodec(String header) {
		this.header = header;
	}

	/** Decodes one trimmed tag string into an ITag or a reason code. */
	protected abstract Object decodeTag(String tagString);

	/** What follows the resource identifier in a tag prefix. */
	protected abstract String getSerialSeparator();

	/**
	 * Returns header + filter value + "." + resource identifier (+ separator).
	 */
	public String getTagPrefix(ITagRequest request, IResource resource) {
		// With filter 3 this gives e.g. urn:epc:tag:sgtin-96:3.0614141.812345. for SGTIN-96.
		return header + getFilterValue(request) + "." + resource.getResourceIdentifier() + getSerialSeparator();
	}

	/**
	 * The trimmed filter value of a TagRequest; 0 when it has none or is another ITagRequest.
	 */
	static String getFilterValue(ITagRequest request) {
		String filterValue = (request instanceof TagRequest) ? ((TagRequest) request).getFilterValue() : null;
		// A filter value of only whitespace counts as none.
		return (filterValue == null || filterValue.trim().length() == 0) ? "0" : filterValue.trim();
	}

	/**
	 * A null array gives an empty map and null entries are skipped. Keys are the trimmed strings,
	 * so entries equal after trimming keep one result.
	 */
	public Map decode(String[] tagStrings) throws ImplementationException {
		Map<String, Object> tags = new HashMap<String, Object>();
		if (tagStrings != null) {
			for (int i = 0; i < tagStrings.length; i++) {
				if (tagStrings[i] != null) {
					String tagString = tagStrings[i].trim();
					tags.put(tagString, decodeTag(tagString));
				}
			}
		}
		return tags;
	}

	/**
	 * The dot-separated fields after the header, or null when the string does not start with it.
	 */
	protected String[] getFields(String uri) {
		// The header is compared ignoring case; the fields keep their case.
		if (uri == null || !uri.regionMatches(true, 0, header, 0, header.length())) {
			return null;
		}
		// Limit -1 keeps trailing empty fields, so "3.0614141.812345." yields four fields, the
		// last one empty.
		return uri.substring(header.length()).split("\\.", -1);
	}

	/** A filter value: one digit 0 to 7. */
	static boolean isFilterValue(String text) {
		// Filter values fit in three bits, 0 to 7.
		return text.length() == 1 && text.charAt(0) >= '0' && text.charAt(0) <= '7';
	}

	/** A GS1 company prefix: 6 to 12 digits. */
	protected static boolean isCompanyPrefix(String text) {
		return isDigits(text) && text.length() >= 6 && text.length() <= 12;
	}

	/**
	 * The number as a decimal without leading zeros, or null when it is not a decimal number.
	 */
	protected static String toCanonical(String number) {
		String digits = (number == null) ? null : number.trim();
		if (!isDigits(digits)) {
			return null;
		}
		int i = 0;
		// Keeps the last digit, so "000" becomes "0".
		while (i < digits.length() - 1 && digits.charAt(i) == '0') {
			i++;
		}
		return digits.substring(i);
	}

	protected static ImplementationException badPrefix(String tagPrefix) {
		return failure(RFIDICMessages.getMessage(45046, tagPrefix));
	}

	protected static ImplementationException badSerial(String number, String tagPrefix) {
		return failure(RFIDICMessages.getMessage(45045, number, tagPrefix));
	}

	private static ImplementationException failure(IMessage message) {
		return new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}
}
