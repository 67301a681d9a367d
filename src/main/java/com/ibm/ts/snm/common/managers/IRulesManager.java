/*
 * Declares how numbering rules are stored and ranked. Rules are created in batches and found by
 * name, id, resource or a Rule array. They are changed as a whole or in end id and priority, and
 * deleted by name. Priorities are read and written as String-keyed maps of Integer values within a
 * group fixed by resource, encoding, allocation type, id type and rule type.
 */
package com.ibm.ts.snm.common.managers;

import java.util.List;
import java.util.Map;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateRuleNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.model.PaginationBean;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Creates, finds, changes and deletes numbering rules.
 */
public interface IRulesManager {

	/**
	 * Takes a list, so several rules go in one call; DuplicateRuleNameException matches what
	 * NumericRulesValidator.validate throws for a new rule whose name is taken.
	 */
	String createRule(List<Rule> rules) throws RuleValidationException, DuplicateRuleNameException,
			ImplementationException;

	List<Rule> getAllRules(IResource resource) throws DatabaseException, EncodingTypeNotSupportedException,
			ImplementationException;

	List<Rule> getAllRules(Rule[] rules) throws RuleNotFoundException, ImplementationException;

	/**
	 * Same lookup as getAllRules(Rule[]) with paging added.
	 */
	List<Rule> getRules(Rule[] rules, PaginationBean paginate) throws RuleNotFoundException, ImplementationException;

	/**
	 * Lookup by name declares RuleValidationException, which lookup by id does not.
	 */
	Rule getRule(String rule_name) throws RuleNotFoundException, ImplementationException, RuleValidationException;

	Rule getRule(int rule_id) throws RuleNotFoundException, ImplementationException;

	/**
	 * This overload changes only the end id and priority; the next takes a whole updated Rule.
	 */
	String updateRule(String rule_name, String end_id, int priority) throws RuleValidationException,
			RuleNotFoundException, ImplementationException;

	void updateRule(String ruleName, Rule updatedRule) throws RuleValidationException, RuleNotFoundException,
			ImplementationException;

	/**
	 * These five arguments are the fields NumericRulesValidator.checkExistingPriorities compares
	 * when it refuses two rules with the same priority.
	 */
	Map<String, Integer> getRulePriorities(int resource_id, String encodingType, int allocationType, int idType,
			int ruleType) throws ImplementationException, DatabaseException;

	/**
	 * Both setters declare RuleNotFoundException and RuleValidationException, so an unknown rule
	 * or a refused priority can stop the update.
	 */
	void setRulePriorities(int resource_id, String encodingType, int allocationType, int idType, int ruleType,
			Map<String, Integer> rulePriorityMap) throws RuleNotFoundException, ImplementationException,
			RuleValidationException;

	void setRulePriorities(Map<String, Integer> rulePriorityMap) throws RuleNotFoundException,
			ImplementationException, RuleValidationException;

	/**
	 * Batch deletion by name reports failure through DeleteFailureException.
	 */
	void deleteRules(String[] ruleNames) throws DeleteFailureException, ImplementationException;
}
