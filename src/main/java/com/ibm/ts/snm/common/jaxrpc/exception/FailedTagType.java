package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * A tag that could not be returned, with the reason code and its description.
 */
public class FailedTagType {
	private String tag;
	private String reasonCode;
	private String description;

	/**
	 * Every field stays null until its setter is called; the setters store the tag and codes as
	 * given, unchecked.
	 */
	public FailedTagType() {
		// do nothing
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
