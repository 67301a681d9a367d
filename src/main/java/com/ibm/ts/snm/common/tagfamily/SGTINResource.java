package com.ibm.ts.snm.common.tagfamily;

/**
 * An SGTIN resource: a company prefix and an item reference with its indicator digit in front,
 * identifier companyPrefix.indicatorDigit+itemReference (e.g. 0652642.800031). The item reference
 * can also be given as a GTIN-14 (e.g. 80652642000311) once the company prefix is set.
 */
public class SGTINResource extends Resource {

	public String getCompanyPrefix() {
		return getFirstPart();
	}

	public void setCompanyPrefix(String companyPrefix) {
		setParts(trim(companyPrefix), getSecondPart());
	}

	/** The indicator digit followed by the item reference, e.g. 800031. */
	public String getItemReference() {
		return getSecondPart();
	}

	public void setItemReference(String itemReference) {
		setParts(getFirstPart(), trim(itemReference));
	}

	/**
	 * Sets the item reference from a GTIN-14: its indicator digit (first digit) and the digits
	 * after the company prefix, without the check digit. The company prefix must be set first.
	 * @throws IllegalArgumentException when it is not a GTIN-14 holding the company prefix.
	 */
	public void setGtin14(String gtin14) {
		String companyPrefix = getCompanyPrefix();
		String gtin = trim(gtin14);
		if (companyPrefix == null || gtin == null || gtin.length() != 14 || companyPrefix.length() > 12
				|| !gtin.startsWith(companyPrefix, 1)) {
			throw new IllegalArgumentException("gtin-14 " + gtin + " does not hold the company prefix " + companyPrefix);
		}
		setItemReference(gtin.charAt(0) + gtin.substring(1 + companyPrefix.length(), 13));
	}
}
