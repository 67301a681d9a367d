package com.ibm.ts.snm.common.jaxrpc.filters;

/**
 * Filter for policies; null or blank fields are ignored, '*' is a wildcard.
 */
public class PolicyFilter {
	private String policyName;
	private String groupName;

	/**
	 * Both fields start null, so a new filter restricts nothing until a setter is called.
	 */
	public PolicyFilter() {
		// do nothing
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
