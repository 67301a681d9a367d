package com.ibm.ts.snm.common.tagfamily;

import com.ibm.ts.snm.common.managers.ITag;

/**
 * A decoded tag: the identifier of its resource, its serial number (canonical decimal) and the
 * tag string it was read from.
 */
public class EPCTag implements ITag {

	/**
	 * The constructor checks nothing; the decoders pass a canonical serial and the trimmed tag
	 * string.
	 */
	private final String resourceIdentifier;
	private final String serialNumber;
	private final String tagString;

	public EPCTag(String resourceIdentifier, String serialNumber, String tagString) {
		this.resourceIdentifier = resourceIdentifier;
		this.serialNumber = serialNumber;
		this.tagString = tagString;
	}

	public String getResourceIdentifier() {
		return resourceIdentifier;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getTagString() {
		return tagString;
	}
}
