package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * An entity that could not be deleted, with the reason code and its description.
 */
public class FailedEntityType {
	private String name;
	private String reasonCode;
	private String description;

	/**
	 * Every field stays null until its setter is called; the setters store the value as given and
	 * check nothing.
	 */
	public FailedEntityType() {
		// do nothing
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
