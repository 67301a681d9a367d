/*
 * Carries a policy's id, name, rule names and group name as a mutable bean; the rule-name array is
 * kept and handed out by reference, so changes to it show in the bean.
 */
package com.ibm.ts.snm.common.model;

/**
 * A policy: its name, the names of its rules and its group.
 */
public class PolicyBean {
	/**
	 * Stays 0 until set.
	 */
	private int policy_id;
	private String policyName;
	private String[] ruleNames;
	private String groupName;

	public PolicyBean() {
		// do nothing
	}

	public int getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(int policy_id) {
		this.policy_id = policy_id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String[] getRuleNames() {
		return ruleNames;
	}

	public void setRuleNames(String[] ruleNames) {
		this.ruleNames = ruleNames;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
