package com.ibm.ts.snm.common.jaxrpc.exception;

/**
 * A policy that could not be imported, with the reason code and its description.
 */
public class FailedPolicyType {
	private String policyName;
	private String description;
	private String reasonCode;

	/**
	 * Every field stays null until its setter is called; nothing here checks that a name, reason
	 * code or description is set.
	 */
	public FailedPolicyType() {
		// do nothing
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}
}
