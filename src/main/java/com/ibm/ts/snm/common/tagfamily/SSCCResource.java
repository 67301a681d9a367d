package com.ibm.ts.snm.common.tagfamily;

/**
 * An SSCC resource: a company prefix and an extension digit, identifier companyPrefix.extensionDigit
 * (e.g. 567568.1).
 */
public class SSCCResource extends Resource {

	public String getCompanyPrefix() {
		return getFirstPart();
	}

	public void setCompanyPrefix(String companyPrefix) {
		setParts(trim(companyPrefix), getSecondPart());
	}

	public String getExtensionDigit() {
		return getSecondPart();
	}

	public void setExtensionDigit(String extensionDigit) {
		setParts(getFirstPart(), trim(extensionDigit));
	}
}
