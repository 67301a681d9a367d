/*
 * Declares how policies are kept and queried. Create, read and delete come in single and bulk
 * forms, and the bulk forms report per-item failure through ImportPolicyFailureException or
 * DeleteFailureException. Two further queries answer which rules a user may use.
 */
package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicatePolicyNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.GroupNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImportPolicyFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.PolicyNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.PolicyValidationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.jaxrpc.filters.PolicyFilter;
import com.ibm.ts.snm.common.model.PaginationBean;
import com.ibm.ts.snm.common.model.PolicyBean;

/**
 * Policies grant rules to user groups.
 */
public interface IPolicyManager {

	/**
	 * The declared exceptions separate an unknown rule, a name already in use, a missing group,
	 * and failed policy or rule validation from internal errors.
	 */
	void createPolicy(PolicyBean policybean) throws ImplementationException, RuleNotFoundException,
			DuplicatePolicyNameException, GroupNotFoundException, PolicyValidationException, RuleValidationException;

	void deletePolicy(String policyName) throws PolicyNotFoundException, ImplementationException;

	String[] getAllRules(String user) throws ImplementationException;

	PolicyBean getPolicy(String policyName) throws ImplementationException, PolicyNotFoundException;

	/**
	 * Returns a boolean yet also declares AuthorizationException, so a caller must handle both a
	 * false result and a thrown refusal.
	 */
	boolean isUserAuthorised(String user, String rule_name) throws RuleNotFoundException, AuthorizationException,
			ImplementationException;

	void updatePolicy(String policyName, PolicyBean policybean) throws RuleNotFoundException, ImplementationException,
			PolicyNotFoundException, PolicyValidationException, GroupNotFoundException, RuleValidationException;

	/**
	 * ImportPolicyFailureException carries one FailedPolicyType for each policy that was not
	 * imported, each with its name, reason code and description.
	 */
	void importPolicies(PolicyBean[] policies) throws ImplementationException, ImportPolicyFailureException,
			RuleValidationException;

	/**
	 * Declares PolicyNotFoundException, unlike the filter overload below, which declares only
	 * ImplementationException.
	 */
	PolicyBean[] getPolicies(String[] policyNames) throws ImplementationException, PolicyNotFoundException;

	/**
	 * In each PolicyFilter, null or blank fields are ignored and '*' is a wildcard; paging comes
	 * from the PaginationBean.
	 */
	PolicyBean[] getPolicies(PolicyFilter[] policyFilters, PaginationBean paginate) throws ImplementationException;

	/**
	 * The batch form declares DeleteFailureException where deletePolicy declares
	 * PolicyNotFoundException.
	 */
	void deletePolicies(String[] policyNames) throws DeleteFailureException, ImplementationException;
}
