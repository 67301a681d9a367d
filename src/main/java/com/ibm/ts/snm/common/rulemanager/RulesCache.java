/*
 * Keeps one process-wide pair of maps, from rule id and from upper-cased rule name, that both
 * point to the same Rule. Every method is synchronized on the single instance, so the two maps
 * change together.
 */
package com.ibm.ts.snm.common.rulemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches rules by upper case name and by id.
 */
public class RulesCache {

	private static final RulesCache cache = new RulesCache();

	private final Map<String, Rule> rulesByName = new HashMap<String, Rule>();

	private final Map<Integer, Rule> rulesById = new HashMap<Integer, Rule>();

	private RulesCache() {
	}

	public static RulesCache getRulesCache() {
		return cache;
	}

	public synchronized void addRuleForResource(Rule rule) {
		// Dropping the old entry's name first means a rule re-added under a new name, say id 7
		// going from "a" to "b", leaves no stale "A" entry.
		Rule old = rulesById.remove(Integer.valueOf(rule.getRule_id()));
		if (old != null && old.getRule_name() != null) {
			rulesByName.remove(old.getRule_name().toUpperCase());
		}
		rulesByName.put(rule.getRule_name().toUpperCase(), rule);
		rulesById.put(Integer.valueOf(rule.getRule_id()), rule);
	}

	/**
	 * Unlike removeRules, this method and getRule(String) do not upper-case, so the caller must
	 * pass the upper-case name.
	 */
	public synchronized boolean containsKey(String ruleName) {
		return rulesByName.containsKey(ruleName);
	}

	public synchronized Rule getRule(String upperCaseName) {
		return rulesByName.get(upperCaseName);
	}

	public synchronized Rule getRule(int ruleId) {
		return rulesById.get(Integer.valueOf(ruleId));
	}

	public synchronized void removeRules(String[] ruleNames) {
		for (int i = 0; i < ruleNames.length; i++) {
			Rule rule = rulesByName.remove(ruleNames[i].toUpperCase());
			if (rule != null) {
				rulesById.remove(Integer.valueOf(rule.getRule_id()));
			}
		}
	}

	public synchronized void reset() {
		rulesByName.clear();
		rulesById.clear();
	}
}
