package com.ibm.ts.snm.common.tagfamily;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestValidationException;
import com.ibm.ts.snm.common.managers.IRequestValidator;
import com.ibm.ts.snm.common.managers.ITagRequest;
import com.ibm.ts.snm.common.utils.ConfigUtil;

/**
 * Checks a tag request of a family: its encoding, quantity, allocation type, resource name and
 * filter value.
 */
public class TagRequestValidator implements IRequestValidator {

	/** The largest quantity when the setting maxRequestQuantity is missing or not a number. */
	public static final long DEFAULT_MAX_REQUEST_QUANTITY = 1000000;

	private final EPCTagFamily family;

	public TagRequestValidator(EPCTagFamily family) {
		this.family = family;
	}

	/**
	 * @throws EncodingTypeNotSupportedException when the encoding is not the family's.
	 * @throws RequestValidationException when the quantity is not above 0, the allocation type is
	 *         neither 0 (random) nor 1 (sequential), the resource name is blank or the filter
	 *         value is not 0 to 7 (none means 0).
	 * @throws RequestQuantityTooLargeException when the quantity is above the setting
	 *         maxRequestQuantity or above the count of the family's serial numbers.
	 */
	public void validate(ITagRequest request) throws RequestValidationException, RequestQuantityTooLargeException,
			EncodingTypeNotSupportedException {
		if (request == null) {
			throw invalid(RFIDICMessages.getMessage(45041, "null"));
		}
		// The encoding is checked first, so a request with the wrong encoding reports that rather
		// than a bad quantity.
		family.checkEncoding(request.getEncodingFormat());
		if (request.getQuantity() <= 0) {
			throw invalid(RFIDICMessages.getMessage(45041, Integer.toString(request.getQuantity())));
		}
		// Serials run from 0 to the family's maximum, so the family allows maximum + 1 ids. For
		// SSCC-96 that is 9999999999 + 1 = 10^10, so the setting (1000000 by default) is the lower
		// limit. The sum is done in long, so it does not overflow for these maxima.
		long limit = Math.min(getMaxRequestQuantity(), family.getMaxNumericEncodingID() + 1);
		if (request.getQuantity() > limit) {
			IMessage message = RFIDICMessages.getMessage(45042, Integer.toString(request.getQuantity()),
					Long.toString(limit));
			throw new RequestQuantityTooLargeException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
		if (request.getAllocationType() != 0 && request.getAllocationType() != 1) {
			throw invalid(RFIDICMessages.getMessage(45044, Integer.toString(request.getAllocationType())));
		}
		if (request.getResourceName() == null || request.getResourceName().trim().length() == 0) {
			throw invalid(RFIDICMessages.getMessage(45049));
		}
		// This reads the filter value the codecs will use, so a request without one is checked as
		// 0.
		String filterValue = EPCCodec.getFilterValue(request);
		if (!EPCCodec.isFilterValue(filterValue)) {
			throw invalid(RFIDICMessages.getMessage(45043, filterValue));
		}
	}

	private static long getMaxRequestQuantity() {
		// ConfigUtil trims the value and falls back to its own default of 1000000. A zero or
		// negative setting parses and makes every quantity too large.
		String value = ConfigUtil.getInstance().getProperty("maxRequestQuantity");
		try {
			return (value == null) ? DEFAULT_MAX_REQUEST_QUANTITY : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return DEFAULT_MAX_REQUEST_QUANTITY;
		}
	}

	private static RequestValidationException invalid(IMessage message) {
		return new RequestValidationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}
}
