/*
 * Holds one rule's settings as a plain bean that the number managers read; for example, the
 * sequential manager takes rule_id to find requests and allocation_strategy as the block type of
 * its free-block search, and RulesCache indexes rules by id and by upper-cased name.
 */
package com.ibm.ts.snm.common.rulemanager;

/**
 * A rule of a resource. Int fields set to -1 and null Strings mean "not set".
 */
public class Rule implements Cloneable {
	/**
	 * The -1 defaults let a caller tell an unset id, type or strategy from a real one; rule_id is
	 * the key in RulesCache, so set it before the rule is cached.
	 */
	private int rule_id = -1;
	/**
	 * Must be non-null before RulesCache.addRuleForResource, which upper-cases it.
	 */
	private String rule_name;
	private int resource_id = -1;
	private int allocation_type = -1;
	private int allocation_strategy = -1;
	private int idtype = -1;
	private String encoding_type;
	private int rule_type = -1;
	private String start_id;
	private String end_id;
	private int priority = -1;
	private boolean sysWideRule;

	public Rule() {
		// do nothing
	}

	public int getRule_id() {
		return rule_id;
	}

	public void setRule_id(int rule_id) {
		this.rule_id = rule_id;
	}

	public String getRule_name() {
		return rule_name;
	}

	public void setRule_name(String rule_name) {
		this.rule_name = rule_name;
	}

	public int getResource_id() {
		return resource_id;
	}

	public void setResource_id(int resource_id) {
		this.resource_id = resource_id;
	}

	public int getAllocation_type() {
		return allocation_type;
	}

	public void setAllocation_type(int allocation_type) {
		this.allocation_type = allocation_type;
	}

	public int getAllocation_strategy() {
		return allocation_strategy;
	}

	public void setAllocation_strategy(int allocation_strategy) {
		this.allocation_strategy = allocation_strategy;
	}

	public int getIdtype() {
		return idtype;
	}

	public void setIdtype(int idtype) {
		this.idtype = idtype;
	}

	public String getEncoding_type() {
		return encoding_type;
	}

	public void setEncoding_type(String encoding_type) {
		this.encoding_type = encoding_type;
	}

	public int getRule_type() {
		return rule_type;
	}

	public void setRule_type(int rule_type) {
		this.rule_type = rule_type;
	}

	public String getStart_id() {
		return start_id;
	}

	public void setStart_id(String start_id) {
		this.start_id = start_id;
	}

	public String getEnd_id() {
		return end_id;
	}

	public void setEnd_id(String end_id) {
		this.end_id = end_id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isSysWideRule() {
		return sysWideRule;
	}

	public void setSysWideRule(boolean sysWideRule) {
		this.sysWideRule = sysWideRule;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
