/*
 * Stores access policies in SERIALID.SID_POLICY, each row pairing an upper-cased policy name with
 * one group name, and links policies to rules of SERIALID.SID_RULE through
 * SERIALID.SID_POLICY_RULE_ASSOCIATION. The public methods first validate input: blank names,
 * names already taken, groups unknown to WebSphere security, groups already owning a policy, and
 * unknown, repeated or type-1 rules. Only then do they run parameterised SQL on data sources from
 * DatasourceFactory. Reads turn result rows into PolicyBean arrays and load each bean's rule names
 * with a per-group join query. IN lists come from putQuestionMarks and setObjectArrayValues,
 * filtered listings are wrapped for DB2 or ROWNUM pagination, and DatabaseException is turned into
 * ImplementationException built from RFIDICMessages.
 */
package com.ibm.ts.snm.common.policymanager;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DBConstants;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.rfidic.utils.security.WASSecurityUtil;
import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicatePolicyNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedEntityType;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedPolicyType;
import com.ibm.ts.snm.common.jaxrpc.exception.GroupNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImportPolicyFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.PolicyNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.PolicyValidationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.jaxrpc.filters.PolicyFilter;
import com.ibm.ts.snm.common.managers.IPolicyManager;
import com.ibm.ts.snm.common.model.PaginationBean;
import com.ibm.ts.snm.common.model.PolicyBean;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.utils.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * Used as a singleton through getPolicyManager. Instances carry no fields; the only shared mutable
 * state is the static instance reference and the static isDB2 flag written during pagination.
 */
public class PolicyManager implements IPolicyManager {
	private static final Logger logger = Logger.getLogger(PolicyManager.class);
	/**
	 * Created lazily by getPolicyManager on its first call, then returned as is on every later
	 * call.
	 */
	private static PolicyManager policyManager = null;
	/**
	 * Overwritten from the data source factory on every call to getOptimizeQueryForPagination and
	 * read straight afterwards to pick the pagination syntax; being static, it holds whatever the
	 * most recent call found.
	 */
	private static boolean isDB2 = false;	

	public static IPolicyManager getPolicyManager() {
		if (policyManager == null)
			policyManager = new PolicyManager();
		return policyManager;
	}

	/**
	 * Private, so getPolicyManager is the only way other classes obtain an instance.
	 */
	private PolicyManager() {
		// do nothing
	}

	/**
	 * Checks run in a fixed order: blank name, existing name, group known to security, group not
	 * yet owning a policy, rule list valid. Only after all of them pass is the SID_POLICY row
	 * inserted and then the association rows. Any DatabaseException raised along the way is
	 * reported as an ImplementationException.
	 */
	@Override
	public void createPolicy(PolicyBean policybean)
			throws ImplementationException, RuleNotFoundException,
			DuplicatePolicyNameException, GroupNotFoundException,
			PolicyValidationException, RuleValidationException {

		// A null policy name reaches trim in whiteSpaceCheck and fails there with a
		// NullPointerException, not with a validation exception.
		String policyName = policybean.getPolicyName();
		whiteSpaceCheck(policyName);
		String[] ruleNames = policybean.getRuleNames();
		String groupName = policybean.getGroupName();
		try {
			// getPolicyID upper-cases the name before comparing, so "Gold" collides with a stored
			// "GOLD"; -1 means no row matched.
			if(getPolicyID(policyName) != -1) {
				IMessage message = RFIDICMessages.getMessage(
						45815, policyName);
				logger.error(message.getIdAndMessage());
				throw new DuplicatePolicyNameException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}

			// Check whether groupname passed exists or not
			validateGroupName(groupName);

			// isGroupNameUnique is true only when no SID_POLICY row carries this group, which
			// limits each group to one policy.
			if (!isGroupNameUnique(groupName)) {
				IMessage message = RFIDICMessages
						.getMessage(
								45834,
								groupName);
				logger.error(message.getIdAndMessage());
				throw new DuplicatePolicyNameException(message.getIdAndMessage(), message
						.getDescription(), message.getSuggestion());
			}
			// Rule validation runs before anything is written, so an unknown, repeated or type-1
			// rule leaves no policy row behind.
			validateRuleNames(ruleNames);
			// The insert stores the name upper-cased and returns the generated POLICY_ID, which
			// the association rows need as their key.
			int policy_id = insertNewPolicyEntry(policyName, groupName);
			// A null rule list creates a policy with no rules; an empty array reaches
			// insertPolicyRuleMapping, which loops zero times.
			if (ruleNames != null) {
				insertPolicyRuleMapping(policy_id, ruleNames);
			}
		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
			IMessage message = RFIDICMessages
					.getMessage(45820);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
	}
		
	/**
	 * Rejects names that trim to nothing. For example, "   " trims to "" and throws
	 * PolicyValidationException, while " gold " passes and is stored without trimming.
	 */
	private void whiteSpaceCheck(String policyName) throws	PolicyValidationException{
		if(policyName.trim().equals("")){
			IMessage message = RFIDICMessages
					.getMessage(45837,
							policyName);
			logger.error(message.getIdAndMessage());
			throw new PolicyValidationException(message.getIdAndMessage(),
					message.getDescription(),
					message.getSuggestion());
			
		}
	}

	/**
	 * Resolves every rule name to its id through RulesManager, then removes all of them with one
	 * DELETE that binds the policy id plus one placeholder per rule. updatePolicy calls this only
	 * with at least one name, which keeps the placeholder count equal to the parameter count.
	 */
	private void deleteExistingRules(int policyid, String[] ruleNames)
			throws ImplementationException, DatabaseException,
			RuleNotFoundException, RuleValidationException {

		int[] rule_ids = new int[ruleNames.length];
		RulesManager rulemanager = new RulesManager();
		for (int i = 0; i < ruleNames.length; i++) {
			rule_ids[i] = rulemanager.getRule(ruleNames[i]).getRule_id();
		}

		RFIDICDataSource source = DatasourceFactory.getConnection();
		PreparedStmtFactory psf =  source.getPreparedStmtFactory();

		String sql = new StringBuilder("DELETE FROM SERIALID.SID_POLICY_RULE_ASSOCIATION WHERE POLICY_ID=? AND RULE_ID IN ( ")
				.append(putQuestionMarks(rule_ids.length)).append(" )").toString();		
		ParametrizedQuery stmt = psf.createPreparedStatement(sql);
		// Parameter layout follows the SQL: slot 0 holds the policy id, then the rule ids in
		// order. For policy 3 with rules 7 and 9 this gives [3, 7, 9] against "POLICY_ID=? AND
		// RULE_ID IN ( ?,? )".
		Object[] params = new Object[1 + rule_ids.length];
		params[0] = new Integer(policyid);
		setObjectArrayValues(params, 1, rule_ids);
		stmt.update(params);

		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396149, new Integer(ruleNames.length).toString()).getIdAndMessage());
		}
	}

	/**
	 * Resolves the upper-cased name to an id, throws PolicyNotFoundException for -1, and otherwise
	 * deletes by id. This method issues no statement against the association table.
	 */
	@Override
	public void deletePolicy(String policyName)
			throws PolicyNotFoundException, ImplementationException {

		int policyid = -1;
		try {
			policyid = getPolicyID(policyName);
			if (policyid == -1) {
				IMessage message = RFIDICMessages.getMessage(
						45818, policyName);
				logger.error(message.getIdAndMessage());
				throw new PolicyNotFoundException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}

			deletePolicyEntry(policyid, policyName);

		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
			IMessage message = RFIDICMessages
					.getMessage(45822);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
	}

	private void deletePolicyEntry(int policyid, String policyName)
			throws DatabaseException {

		RFIDICDataSource source = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = source.getPreparedStmtFactory();
		// The statement is built by the factory from the table constant and is run with a single
		// parameter, the policy id.
		ParametrizedQuery stmt = psf.getDeleteStatement(DBConstants.Table_sid_policy);
		Object[] params = new Object[] { new Integer(policyid) };
		stmt.update(params);
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396150, policyName).getIdAndMessage());
		}
	}

	/**
	 * PolicyBean_populate returns null only when SID_POLICY has no rows, and that case is turned
	 * into PolicyNotFoundException here. Otherwise the policies come back ordered by POLICY_ID.
	 */
	public PolicyBean[] getAllPolicy() throws ImplementationException,
			PolicyNotFoundException {

		PolicyBean[] policies = PolicyBean_populate(null);
		if (policies == null) {
			IMessage message = RFIDICMessages
					.getMessage(45835);
			throw new PolicyNotFoundException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
		
		return policies;
	}

	/**
	 * Only allowed while security is enabled. The result is the union of the rule names from the
	 * policies of every group the user belongs to. The HashSet removes rules shared by several
	 * groups, so the order of the returned array is unspecified; a user with a null group set gets
	 * an empty array.
	 */
	@Override
	public String[] getAllRules(String user) throws ImplementationException {
		if (!ContextHelper.isSecurityEnabled()) {
			IMessage message = RFIDICMessages
					.getMessage(45870);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
		Set<String> allRuleNames = new HashSet<String>();

		Set<String> groupsNames = WASSecurityUtil.getUserGroups(user);
		if (groupsNames != null) {
			try {
				String[] existing_group_names = groupsNames.toArray(new String[0]);
				for (int i = 0; i < existing_group_names.length; i++) {
					// getRuleNames returns null when the group owns no policy or its policy has no
					// rules, so such groups add nothing.
					String[] rules = getRuleNames(existing_group_names[i]);
					if (rules != null) {
						allRuleNames.addAll(Arrays.asList(rules));
					}
				}
			} catch (DatabaseException e) {
				logger.error(e.getMessage(), e);
				IMessage message = RFIDICMessages
						.getMessage(45833);
				throw new ImplementationException(message.getIdAndMessage(),
						message.getDescription(), message.getDescription());
			}

		}
		return allRuleNames.toArray(new String[0]);
	}

	/**
	 * Looks the name up upper-cased. Because createPolicy and updatePolicy refuse duplicate names,
	 * the first element is taken as the match.
	 */
	@Override
	public PolicyBean getPolicy(String policyName)
			throws ImplementationException, PolicyNotFoundException {

		PolicyBean[] policies = PolicyBean_populate(policyName);
		if (policies == null) {
			IMessage message = RFIDICMessages.getMessage(45818);
			throw new PolicyNotFoundException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
		return policies[0];
	}

	/**
	 * Returns the POLICY_ID of the row whose name equals the upper-cased argument, or -1 when none
	 * does. If several rows matched, the loop would leave the id of the last one.
	 */
	private int getPolicyID(String policyName) throws DatabaseException {
		int policyid = -1;
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();
		String sql = "SELECT POLICY_ID FROM SERIALID.SID_POLICY WHERE POLICY_NAME = ? ";

		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		Object[] params = new Object[] { policyName.toUpperCase() };
		List<Object[]> recordList = (List<Object[]>) pstmt.run(
				new ArrayListHandler(), params);
		if (recordList != null && recordList.size() > 0) {
			Iterator<Object[]> recIter = recordList.iterator();
			while (recIter.hasNext()) {
				Object[] record = recIter.next();
				policyid = DBUtil.toInt(record[0]);
			}
		} else {
			return policyid;
		}
		return policyid;
	}

	/**
	 * Joins the association table to SID_RULE on RULE_ID and to SID_POLICY on POLICY_ID, keeping
	 * rows of policies owned by the given group. The group is compared exactly as passed, with no
	 * upper-casing, unlike policy names. The method returns null for no rows, otherwise the names
	 * in result order.
	 */
	private String[] getRuleNames(String group) throws DatabaseException {

		RFIDICDataSource source = DatasourceFactory.getConnection();
		String[] ruleNames = null;
		PreparedStmtFactory psf = source.getPreparedStmtFactory();
		String sql = "SELECT RULE_NAME FROM SERIALID.SID_POLICY_RULE_ASSOCIATION, SERIALID.SID_RULE, SERIALID.SID_POLICY"
				+ " WHERE SERIALID.SID_POLICY_RULE_ASSOCIATION.RULE_ID= SERIALID.SID_RULE.RULE_ID"
				+ " AND SERIALID.SID_POLICY.POLICY_ID= SERIALID.SID_POLICY_RULE_ASSOCIATION.POLICY_ID"
				+ " AND SERIALID.SID_POLICY.GROUP_NAME = ?";
		ParametrizedQuery stmt = psf.createPreparedStatement(sql);
		int rulecount = 0;
		List<Object[]> result = (List<Object[]>) stmt.run(
				new ArrayListHandler(), new Object[] { group });
		if (result != null && result.size() > 0) {
			ruleNames = new String[result.size()];
			Iterator<Object[]> resIter = result.iterator();
			while (resIter.hasNext()) {
				Object[] record = resIter.next();
				ruleNames[rulecount] = (String) record[0];
				rulecount++;
			}
		} else {
			return ruleNames;
		}
		return ruleNames;
	}

	/**
	 * Returns those of the given group names that appear in SID_POLICY, and throws
	 * PolicyValidationException when none does. group_names.length is read while building the SQL,
	 * before the null check, so callers pass a non-null array.
	 */
	private String[] getValidGroupNames(String[] group_names)
			throws DatabaseException, PolicyValidationException {
		String[] existing_group_names = null;
		RFIDICDataSource source = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = source.getPreparedStmtFactory();
		String sql = new StringBuilder("SELECT GROUP_NAME FROM SERIALID.SID_POLICY WHERE GROUP_NAME IN (")
				.append(putQuestionMarks(group_names.length)).append(")").toString();
		ParametrizedQuery stmt = psf.createPreparedStatement(sql);
		if (group_names != null) {
			Object[] params = new Object[group_names.length];
			setObjectArrayValues(params, 0, group_names);
			List<Object[]> result = null;
			result = (List<Object[]>) stmt.run(
					new ArrayListHandler(), params);

			// An empty match is signalled by throwing rather than by returning null.
			// isGroupNameUnique relies on exactly this throw.
			if (result != null && result.size() == 0) {
				IMessage message = RFIDICMessages
						.getMessage(45832);
				throw new PolicyValidationException(message
						.getIdAndMessage(), message.getDescription(),
						message.getSuggestion());
			}

			if (result != null && result.size() > 0) {
				existing_group_names = new String[result.size()];
				Iterator<Object[]> recIter = result.iterator();
				int count = 0;
				while (recIter.hasNext()) {
					Object[] record = recIter.next();
					existing_group_names[count] = (String) record[0];
					count++;
				}

			} else {
				return existing_group_names;
			}
		}
		return existing_group_names;
	}

	/**
	 * The parameters are the upper-cased policy name followed by the group name as given; the
	 * generated key comes back as the new policy's id.
	 */
	private int insertNewPolicyEntry(String policyName, String groupName)
			throws DatabaseException, ImplementationException {
		int policy_id = -1;

		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.getInsertGeneratedKeyStatement(DBConstants.Table_sid_policy);
		Object[] params = new Object[] { policyName.toUpperCase(),
				groupName };
		policy_id = pstmt.insertAndReturnGenKey(params);
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396151, new Integer(policy_id).toString()).getIdAndMessage());
		}
		return policy_id;
	}

	/**
	 * Prepares one INSERT without a column list and runs it once per rule. The positional values
	 * therefore rely on the association table's column order being policy id, then rule id. Rule
	 * names are resolved to ids one at a time through RulesManager.getRule.
	 */
	private void insertPolicyRuleMapping(int policy_id, String[] ruleNames)
			throws DatabaseException, ImplementationException,
			RuleNotFoundException, RuleValidationException {
		RulesManager ruleManager = new RulesManager();
		RFIDICDataSource datasource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = datasource.getPreparedStmtFactory();

		psf = datasource.getPreparedStmtFactory();		
		String sql = "INSERT INTO SERIALID.SID_POLICY_RULE_ASSOCIATION VALUES(?,?)";
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

		for (int i = 0; i < ruleNames.length; i++) {
			int rule_id = ruleManager.getRule(ruleNames[i]).getRule_id();
			Object[] params = new Object[] { new Integer(policy_id),
					new Integer(rule_id) };
			pstmt.update(params);
			Object[] argsListForMessage = new Object[] {
					new Integer(policy_id).toString(),
					new Integer(rule_id).toString() };
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396152, argsListForMessage).getIdAndMessage());
			}
		}
	}

	/**
	 * Returns true when getValidGroupNames throws, which happens only when no policy row has this
	 * group. A normal return means some policy already uses the group, so the result is false.
	 * DatabaseException is passed on to the caller.
	 */
	private boolean isGroupNameUnique(String groupName)
			throws DatabaseException {
		String[] groupNames = { groupName };
		boolean isUnique = false;
		try {
			getValidGroupNames(groupNames);
		} catch (PolicyValidationException e) {
			isUnique = true;
		}
		return isUnique;
	}

	/**
	 * Authorisation is decided by whether an AuthorizationException is thrown. It is thrown when
	 * the user has no groups, or when no policy owned by any of the user's groups contains the
	 * rule.
	 */
	@Override
	public boolean isUserAuthorised(String user, String rule_name)
			throws RuleNotFoundException, AuthorizationException,
			ImplementationException {

		try {
			Set<String> groups = WASSecurityUtil.getUserGroups(user);
			// A user without groups holds no policy, so no rule is granted to it.
			if (groups == null || groups.isEmpty()) {
				IMessage message = RFIDICMessages.getMessage(45819, rule_name);
				throw new AuthorizationException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}
			String[] group_names = groups.toArray(new String[0]);

			RFIDICDataSource source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();
			// DISTINCT collapses the join to one row per matching policy; any single row is enough
			// to pass the check.
			String sql = new StringBuilder("SELECT DISTINCT(p.POLICY_ID) FROM ")
			.append("SERIALID.SID_POLICY p,").append("SERIALID.SID_POLICY_RULE_ASSOCIATION a,")
			.append("SERIALID.SID_RULE r WHERE p.POLICY_ID=").append("a.POLICY_ID AND a.RULE_ID=")
			.append("r.RULE_ID AND RULE_NAME=? AND GROUP_NAME IN (")
			.append(putQuestionMarks(group_names.length)).append(")").toString();
			ParametrizedQuery stmt = psf.createPreparedStatement(sql);
			// Slot 0 holds the upper-cased rule name and the user's groups follow. For groups {A,
			// B} and rule "r1" the parameters are ["R1", "A", "B"] against "RULE_NAME=? AND
			// GROUP_NAME IN (?,?)".
			Object[] params = new Object[1 + group_names.length];
			params[0] = rule_name.toUpperCase();
			setObjectArrayValues(params, 1, group_names);
			List<Object[]> result = null;
			result = (List<Object[]>) stmt.run(
					new ArrayListHandler(), params);

			if (result != null && result.size() == 0) {
				IMessage message = RFIDICMessages
						.getMessage(45819, rule_name);
				throw new AuthorizationException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}

		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
			IMessage message = RFIDICMessages
					.getMessage(45824);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
		return false;
	}

	/**
	 * A null name selects every policy ordered by POLICY_ID; otherwise only the row with the
	 * upper-cased name is selected. Rows are turned into beans by extractPolicyBean, so the method
	 * returns null when nothing matched.
	 */
	private PolicyBean[] PolicyBean_populate(String policyName) throws ImplementationException {
		PolicyBean[] policies = null;
		String sql = "SELECT * FROM SERIALID.SID_POLICY ORDER BY POLICY_ID" ;
		String sqlByName = "SELECT * FROM SERIALID.SID_POLICY WHERE POLICY_NAME=?";
		String targetSql = policyName == null ? sql : sqlByName;
		try {
			RFIDICDataSource source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();
			ParametrizedQuery stmt = psf.createPreparedStatement(targetSql);
			List<Object[]> result = null;
			if (policyName != null) {
				Object[] params = { policyName.toUpperCase()};
				result = (List<Object[]>) stmt.run(new ArrayListHandler(), params);
			}else{
				result = (List<Object[]>) stmt.run(new ArrayListHandler());
			}
			policies = extractPolicyBean(result);
		}catch(DatabaseException e){
			IMessage message = RFIDICMessages.getMessage(45821);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getDescription());
		}
		return policies;
	}

	
	/**
	 * Reads the columns by position as id, name and group, which assumes SID_POLICY's column order
	 * under SELECT * and the explicit column lists used elsewhere. Each bean then runs its own
	 * getRuleNames query keyed by its group. A null or empty list yields null, not an empty array.
	 */
	private PolicyBean[] extractPolicyBean(List<Object[]> result) throws ImplementationException{
		PolicyBean[] policies  = null;
		int policysize=0,count =0;
		if (result != null && result.size() > 0) {
			policysize=result.size();
			policies = new PolicyBean[policysize];
			Iterator<Object[]> resultIter = result.iterator();
			while (resultIter.hasNext()) {
				Object[] record = resultIter.next();
				policies[count]= new PolicyBean();
				policies[count].setPolicy_id(DBUtil.toInt(record[0]));
				policies[count].setPolicyName((String) record[1]);
				policies[count].setGroupName((String) record[2]);
				try {
					policies[count].setRuleNames(getRuleNames(policies[count]
							.getGroupName()));
					count++;
				} catch (DatabaseException e) {
						IMessage message = RFIDICMessages.getMessage(45821);
						throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getDescription());
				}
			}
		}
		return policies;
	}

	/**
	 * Builds a comma-separated placeholder list, for example 3 gives "?,?,?" and 1 gives "?". A
	 * length of 0 or less still yields a single "?".
	 */
	private String putQuestionMarks(int length) {
		String markWithComma = "?,";
		String lastMark = "?";
		String result = "";
		for (int i = 0; i < (length - 1); i++) {
			result = new StringBuilder(result).append(markWithComma).toString();
		}
		result = new StringBuilder(result).append(lastMark).toString();
		return result;
	}

	/**
	 * Copies a String[] as is or an int[] boxed to Integer into params, starting at index; any
	 * other type copies nothing. Example: params of length 3, index 1 and int[]{7, 9} give
	 * params[1]=7 and params[2]=9. Callers size params so index plus the value count fits.
	 */
	private void setObjectArrayValues(Object[] params, int index, Object values) {
		int max = params.length;
		if (values instanceof String[]) {
			String[] strings = (String[]) values;
			for (int i = 0; i < strings.length; i++) {
				params[index] = strings[i];
				if (index < max)
					index++;
			}
		}
		if (values instanceof int[]) {
			int[] intvals = (int[]) values;
			for (int i = 0; i < intvals.length; i++) {
				params[index] = new Integer(intvals[i]);
				if (index < max)
					index++;
			}
			return;
		}
	}

	/**
	 * Runs in this order: load the existing policy, upper-case and validate the new rules, delete
	 * every existing mapping, insert the new ones, then change the group, then the name. Each step
	 * is its own statement, so a group or name rejected later comes after the rule changes have
	 * already been issued.
	 */
	@Override
	public void updatePolicy(String policyName, PolicyBean policybean)
			throws RuleNotFoundException, ImplementationException,
			PolicyNotFoundException, PolicyValidationException,
			GroupNotFoundException, RuleValidationException {
		int policyid = -1;
		String newPolicyName = policybean.getPolicyName();
		String[] ruleNames = policybean.getRuleNames();
		String groupName =  policybean.getGroupName();
		try {
			PolicyBean existing_policybean = getPolicy(policyName);
			policyid = existing_policybean.getPolicy_id();

			// Rule names are upper-cased here, before validation and insertion, while createPolicy
			// passes them unchanged.
			if (ruleNames != null)
				ruleNames = convertCaseToUpper(ruleNames);
			validateRuleNames(ruleNames);

			// delete all rules associated with the policy
			String[] existing_rule_names = existing_policybean.getRuleNames();
			// A null or empty new rule list still reaches this deletion, so such an update leaves
			// the policy with no rules.
			if (existing_rule_names != null && existing_rule_names.length > 0)
				deleteExistingRules(policyid, existing_rule_names);

			// add the new rules into the policy now
			if (ruleNames != null && ruleNames.length > 0)
				insertPolicyRuleMapping(policyid, ruleNames);

			// if the group name changed, check it is valid and unused,
			// then update the existing policy entry with it
			if (groupName != null
					&& !groupName.equals(existing_policybean
							.getGroupName())) {
				// The group is checked only when it differs, case-sensitively, from the stored
				// one, with the same two checks createPolicy applies.
				validateGroupName(groupName);
				if (!isGroupNameUnique(groupName)) {
					IMessage message = RFIDICMessages
							.getMessage(
									45834,
									groupName);
					throw new DuplicatePolicyNameException(message.getIdAndMessage(),
							message.getDescription(), message.getSuggestion());
				}
				RFIDICDataSource source = DatasourceFactory.getConnection();

				PreparedStmtFactory psf = source.getPreparedStmtFactory();
				String sql = "UPDATE SERIALID.SID_POLICY SET GROUP_NAME=? WHERE POLICY_ID=?";
				ParametrizedQuery stmt = psf.createPreparedStatement(sql);
				Object[] params = new Object[] { groupName,
						new Integer(policyid) };
				stmt.update(params);
				if (logger.isDebugEnabled())
					logger.debug(RFIDICMessages.getMessage(
							21396153,
							groupName).getIdAndMessage());
			}
			//If we have a valid Policy_name then we will be updating it
			if(newPolicyName != null && !newPolicyName.toUpperCase().equals(existing_policybean.getPolicyName().toUpperCase())){
				// A taken name is reported here as PolicyValidationException, while createPolicy
				// reports the same case as DuplicatePolicyNameException.
				if(getPolicyID(newPolicyName) != -1) {
					IMessage message = RFIDICMessages.getMessage(
							45815, newPolicyName);
					logger.error(message.getIdAndMessage());
					throw new PolicyValidationException(message.getIdAndMessage(),
							message.getDescription(), message.getSuggestion());
				}
				RFIDICDataSource source = DatasourceFactory.getConnection();
				PreparedStmtFactory psf = source.getPreparedStmtFactory();
				String sql = "UPDATE SERIALID.SID_POLICY SET POLICY_NAME=? WHERE POLICY_ID=?";
				ParametrizedQuery stmt = psf.createPreparedStatement(sql);
				// policy names are stored in upper case
				Object[] params = new Object[] {newPolicyName.toUpperCase(), new Integer(policyid) };
				stmt.update(params);
				if (logger.isDebugEnabled())
					logger.debug("Successfully updated policy with new policy name:" + newPolicyName);
			}

		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
			IMessage message = RFIDICMessages
					.getMessage(45823);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}
	}

	/**
	 * Checks the group only while security is enabled; with security off, any group name is
	 * accepted.
	 */
	private void validateGroupName(String groupName)
			throws GroupNotFoundException {
		if (ContextHelper.isSecurityEnabled()) {
			if (!WASSecurityUtil.isValidGroup(groupName)) {
				IMessage message = RFIDICMessages.getMessage(
						45817, groupName);
				logger.error(message.getIdAndMessage());
				throw new GroupNotFoundException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}
		}
	}

	/**
	 * For each name it looks up the rule and records the upper-cased name, then checks in turn for
	 * an unknown rule, a repeat and a type-1 rule. Repeats are found without regard to case, so
	 * "r1" followed by "R1" is rejected.
	 */
	private void validateRuleNames(String[] ruleNames)
			throws PolicyValidationException, ImplementationException,
			RuleNotFoundException, RuleValidationException {
		if (ruleNames == null) //no rules to be validated so return
			return;
		
		Set rulesSeen = new HashSet();
		RulesManager ruleManager = new RulesManager();
		for (int i = 0; i < ruleNames.length; i++) {
			Rule rule = ruleManager.getRule(ruleNames[i]);
			// Set.add returns false when the upper-cased name was already present, which marks a
			// repeat.
			boolean notSeen = rulesSeen.add(ruleNames[i].toUpperCase());
			if (rule == null) {
				IMessage message = RFIDICMessages.getMessage(
						45816,
						ruleNames[i]);
				throw new RuleNotFoundException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}
			// rule type 1 marks a blacklist (exclude) rule
			boolean isBlackList = (rule.getRule_type() == 1) ? true
					: false;
			if(!notSeen) {
				IMessage message = RFIDICMessages.getMessage(45830,
						ruleNames[i]);
				throw new PolicyValidationException(message.getIdAndMessage(),message.getDescription(),
						message.getSuggestion());
			}

			if (isBlackList) {
				IMessage message = RFIDICMessages.getMessage(
						45831, ruleNames[i]);
				logger.error(message.getIdAndMessage());
				throw new PolicyValidationException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}
		}
	}

	/**
	 * Creates each policy on its own and records the failures with a reason code by exception
	 * type: 1 for RuleNotFoundException, 2 for DuplicatePolicyNameException, 3 for
	 * GroupNotFoundException, 4 for PolicyValidationException. An ImplementationException or
	 * RuleValidationException is not caught, so it stops the loop, and policies created before it
	 * remain.
	 */
	@Override
	public void importPolicies(PolicyBean[] policies)
			throws ImplementationException, ImportPolicyFailureException,
			RuleValidationException {
		List failedPolicies = new ArrayList();
		for (int i = 0; i < policies.length; i++) {
			try {
				createPolicy(policies[i]);
			} catch (RuleNotFoundException e) {
				logger.error(e.getMessage(), e);
				failedPolicies.add(getPolicyErrorObject(
						policies[i].getPolicyName(), "1", e.getDescription()));
			} catch (DuplicatePolicyNameException e) {
				logger.error(e.getMessage(), e);
				failedPolicies.add(getPolicyErrorObject(
						policies[i].getPolicyName(), "2", e.getDescription()));
			} catch (GroupNotFoundException e) {
				logger.error(e.getMessage(), e);
				failedPolicies.add(getPolicyErrorObject(
						policies[i].getPolicyName(), "3", e.getDescription()));
			} catch (PolicyValidationException e) {
				logger.error(e.getMessage(), e);
				failedPolicies.add(getPolicyErrorObject(
						policies[i].getPolicyName(), "4", e.getDescription()));
			}
		}
		// One exception reports every collected failure, and only after all policies have been
		// attempted.
		if (failedPolicies.size() > 0) {
			FailedPolicyType[] failedPolicyType = (FailedPolicyType[]) failedPolicies
					.toArray(new FailedPolicyType[0]);
			IMessage message = RFIDICMessages
					.getMessage(45470);
			throw new ImportPolicyFailureException(
					message.getIdAndMessage(),
					message.getDescription(),
					message.getSuggestion(), failedPolicyType);
		}
	}

	private FailedPolicyType getPolicyErrorObject(String policyName,
			String reasonCode, String description) {
		FailedPolicyType errorObject = new FailedPolicyType();
		errorObject.setPolicyName(policyName);
		errorObject.setDescription(description);
		errorObject.setReasonCode(reasonCode);
		return errorObject;
	}

	/**
	 * With names given, selects those rows using an IN list over the upper-cased names; otherwise
	 * selects every policy. Rule names are loaded per row from its group. No matching row throws
	 * PolicyNotFoundException when names were given and returns null when none were.
	 */
	@Override
	public PolicyBean[] getPolicies(String[] policyNames) throws ImplementationException, PolicyNotFoundException{
		PolicyBean[] policies = null;
		String policyQuery = null;

		if (policyNames != null && policyNames.length > 0) {
			int noOfPoliciesToExport = policyNames.length;
			policyQuery = new StringBuilder("SELECT POLICY_ID,POLICY_NAME,GROUP_NAME FROM SERIALID.SID_POLICY WHERE POLICY_NAME IN ( ")
					.append(putQuestionMarks(noOfPoliciesToExport)).append(" ) ")
					.toString();
			// make sure the user passed policy names are uppper case as that is how we store it.
			policyNames = convertCaseToUpper(policyNames);
		} else {
			policyQuery = "SELECT POLICY_ID,POLICY_NAME,GROUP_NAME FROM SERIALID.SID_POLICY";
		}

		try {
			RFIDICDataSource source = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = source.getPreparedStmtFactory();
			ParametrizedQuery stmt = psf.createPreparedStatement(policyQuery);
			// The upper-cased names array is passed as the bind values, one for each placeholder
			// built above.
			List recordList = (List) stmt.run(new ArrayListHandler(),
					policyNames);

			if (recordList != null && recordList.size() > 0) {
				int noOfpoliciesFetched = recordList.size();
				policies = new PolicyBean[noOfpoliciesFetched];
				for (int i = 0; i < noOfpoliciesFetched; i++) {
					Object[] record = (Object[]) recordList.get(i);
					policies[i] = new PolicyBean();
					policies[i].setPolicy_id(DBUtil.toInt(record[0]));
					policies[i].setPolicyName((String) record[1]);
					policies[i].setGroupName((String) record[2]);
					policies[i].setRuleNames(getRuleNames((String) record[2]));
				}

			} else {
				// throw no policies match exception, only if policy
				// names were passed
				if (policyNames != null && policyNames.length > 0) {
					IMessage message = RFIDICMessages
							.getMessage(45835);
					throw new PolicyNotFoundException(message
							.getIdAndMessage(), message.getDescription(),
							message.getDescription());
				} else {
					return policies;
				}

			}
		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
			IMessage message = RFIDICMessages
					.getMessage(45821);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		}

		return policies;
	}

	/**
	 * Returns a new array of upper-cased copies and leaves the argument unchanged; a null element
	 * fails with a NullPointerException.
	 */
	private String[] convertCaseToUpper(String[] policyNames) {
		String[] policyUpper = new String[policyNames.length];

		for (int i = 0; i < policyUpper.length; i++) {
			policyUpper[i] = policyNames[i].toUpperCase();
		}
		return policyUpper;
	}

	/**
	 * Each filter becomes a WHERE clause of LIKE conditions joined by AND, and filters after the
	 * first are appended as "UNION ( ... )". '*' is turned into the '%' wildcard, and the policy
	 * pattern is upper-cased to match how names are stored. Example: [{name "G*"}, {group "ops*"}]
	 * gives "... WHERE POL.POLICY_NAME LIKE ? UNION ( ... WHERE POL.GROUP_NAME LIKE ? )" bound to
	 * ["G%", "ops%"].
	 */
	@Override
	public PolicyBean[] getPolicies(PolicyFilter[] policyFilters,
								PaginationBean paginate) throws ImplementationException {
		String policyQuery = null;
		RFIDICDataSource dataSource = null ;
		String polBaseQuery = "SELECT POL.POLICY_ID, POL.POLICY_NAME, POL.GROUP_NAME " +
		" FROM SERIALID.SID_POLICY POL";

		StringBuffer strBuff = new StringBuffer();
		strBuff.append(polBaseQuery);
		boolean firstFilter = true;
		// values bound to the LIKE placeholders, in query order
		List<Object> filterParams = new ArrayList<Object>();
		
		PolicyBean[] policies  = null;
		
		if (policyFilters!=null && policyFilters.length > 0) {
		
			for (int i=0; i<policyFilters.length; i++) {
				// closeBrack stays true for every filter except the first, because only those open
				// a "UNION (" that needs closing.
				boolean closeBrack = true;
				if(firstFilter){
					strBuff.append(" WHERE");
					firstFilter = false;
					closeBrack = false;
				}else {
					strBuff.append(" UNION ( ").append(polBaseQuery).append(" WHERE") ;
				}
				
				boolean isFirst = true ;
				PolicyFilter pol = policyFilters[i];
				// policy_name is not empty or null 
				if(pol.getPolicyName() != null && !"".equals(pol.getPolicyName().trim())){
					if(!isFirst)
						strBuff.append(" AND");
					strBuff.append(" POL.POLICY_NAME LIKE ?");
					filterParams.add(pol.getPolicyName().replace("*","%").toUpperCase());
					isFirst = false;
				}
				
				if(pol.getGroupName() != null && !"".equals(pol.getGroupName().trim())){
					if(!isFirst)
						strBuff.append(" AND");
					strBuff.append(" POL.GROUP_NAME LIKE ?");
					filterParams.add(pol.getGroupName().replace("*","%"));
					isFirst = false;
				}
				// if closeBrack is true means this is not the first tuple added 
				// so append a close bracket
				if(closeBrack)
					strBuff.append(" ) ");
				
				strBuff.append("\n");
				
				//If there are no and conditions appended then remove the last WHERE or UNION
				if(isFirst) {
					if (!firstFilter & !closeBrack) {
						strBuff.replace(strBuff.lastIndexOf("WHERE"),strBuff.length(),"");
					} else {
						strBuff.replace(strBuff.lastIndexOf("UNION"),strBuff.length(),"");
					}
				}
			}
		}
		// paginate is dereferenced inside, so it must not be null.
		policyQuery = getOptimizeQueryForPagination(strBuff.toString(), paginate);
		
		try {
			dataSource = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
			ParametrizedQuery stmt = psf.createPreparedStatement(policyQuery);
			// Parameters are passed only when at least one LIKE placeholder was written.
			List<Object[]> recordList = filterParams.isEmpty()
					? (List<Object[]>)stmt.run(new ArrayListHandler())
					: (List<Object[]>)stmt.run(new ArrayListHandler(), filterParams.toArray());
			policies = extractPolicyBean(recordList);
		} catch (DatabaseException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			IMessage message = RFIDICMessages
					.getMessage(45860);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getDescription());
		} catch (EncodingTypeNotSupportedException e) {
			e.printStackTrace();
		} finally {
			// Runs whatever the outcome; closeConnection logs close failures instead of throwing
			// them.
			closeConnection();
		}

		return policies ;
	}

	
	/**
	 * Wraps the query so that only rows start through start+count-1 of the sorted result come
	 * back, with positions starting at 1. Sorting defaults to POLICY_ID, and an empty order leaves
	 * the database's default direction. Either the DB2 rownumber() form or the ROWNUM form is
	 * chosen from the data source factory.
	 */
	private String getOptimizeQueryForPagination(String query, PaginationBean paginate)
															throws ImplementationException {
		StringBuffer strBuff = new StringBuffer();
		try {
			RFIDICDataSource ds = DatasourceFactory.getConnection();
			isDB2 = ds.getDatasouceFactory().isDB2();

			strBuff.append(query);
			int start = paginate.getStart();			
			String sort_order = getSortingOrder(paginate.getSort_order());
			String sort_attrib = paginate.getSort_attrib() != null ?
						getSortingAttribute(paginate.getSort_attrib()) : null;

			if(isDB2){
				// On DB2 the query is wrapped twice: the inner select gains a rownumber() column
				// ordered by the sort attribute, defaulting to POLICY_ID, and the outer select
				// filters on it. indexOf finds the first SELECT or FROM, so the base query must
				// start with SELECT; after the first insert the first " FROM" is the wrapper's own,
				// so the row number column goes on that wrapper.
				strBuff.insert(strBuff.indexOf("SELECT"),"SELECT POLICY_ID, POLICY_NAME, GROUP_NAME FROM ( ");
				strBuff.insert(strBuff.indexOf(" FROM"), ", rownumber() OVER (ORDER BY "+
						(sort_attrib == null ? "POLICY_ID" : sort_attrib.toUpperCase())+
						" "+sort_order+") AS ROW_NEXT");
				strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM ( ");				
				// A count below 0 drops the upper bound. With start 11 and count 10 the filter is
				// ROW_NEXT BETWEEN 11 AND 20; with count -1 it is ROW_NEXT >= 11.
				if (paginate.getCount() > -1) {
					strBuff.append(")) AS POLICY_TEMP WHERE ROW_NEXT BETWEEN "+start+
								" AND " +(start+ paginate.getCount() -1));
				} else {
					strBuff.append(")) AS POLICY_TEMP WHERE ROW_NEXT >= "+start);
				}
			} else {
				// The ORDER BY goes on the innermost query, before ROWNUM is assigned, so the row
				// numbers follow the sorted order.
				strBuff.append(" ORDER BY "+(sort_attrib == null ? "POLICY_ID"
						: sort_attrib.toUpperCase()) +" "+sort_order);
				strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM (SELECT TEMPPOL.*, ROWNUM RNUM FROM (");			
				// With start 11 and count 10 the inner filter is ROWNUM <= 20 and the outer one
				// RNUM >= 11, giving rows 11 to 20. A negative count keeps only the lower bound.
				if (paginate.getCount() > -1) {
					strBuff.append(") TEMPPOL WHERE ROWNUM <= "+
							(start+paginate.getCount()-1) +" ) WHERE RNUM >= "+start);
				} else {
					strBuff.append(") TEMPPOL ) WHERE RNUM >= "+start);
				}
			}
		} catch(DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages
					.getMessage(45186);
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getSuggestion());
		}
		return strBuff.toString();
	}
	
	/**
	 * Gets the current data source from the factory and closes it. A DatabaseException is only
	 * logged, so this never throws into a caller's finally block.
	 */
	private void closeConnection() {
		 RFIDICDataSource ds = null;
		 try {
			 ds  = DatasourceFactory.getConnection();
			 if (ds != null) {
				 ds.close();
			 }
		 } catch(DatabaseException e) {
			 logger.error(RFIDICMessages.getMessage(45459,e.getMessage()).getIdAndMessage());
		 }
		
	}

	
	/**
	 * Maps the two accepted attribute URNs, compared without regard to case, to their column
	 * names; any other value throws ImplementationException. Callers skip this method when the
	 * attribute is null.
	 */
	private String getSortingAttribute(String sort_attrib) throws ImplementationException {
		if("urn:ibm:ts:SerialNumberManagement:PolicyName".equalsIgnoreCase(sort_attrib))
			return "POLICY_NAME";
		else if("urn:ibm:ts:SerialNumberManagement:GroupName".equalsIgnoreCase(sort_attrib))
			return "GROUP_NAME";
		
		IMessage message = RFIDICMessages
			.getMessage(45863, sort_attrib);
		logger.error(message.getIdAndMessage());
		throw new ImplementationException(message.getIdAndMessage(), message
				.getDescription(), message.getSuggestion());
	}

	/**
	 * Null or blank yields "", leaving the default direction; " desc" becomes "DESC"; any other
	 * value throws ImplementationException.
	 */
	private String getSortingOrder(String sort_order) throws ImplementationException {
		if (sort_order == null || "".equals(sort_order.trim()))
			return "";
		String order = sort_order.trim().toUpperCase();
		if ("ASC".equals(order) || "DESC".equals(order))
			return order;

		IMessage message = RFIDICMessages
			.getMessage(45863, sort_order);
		logger.error(message.getIdAndMessage());
		throw new ImplementationException(message.getIdAndMessage(), message
				.getDescription(), message.getSuggestion());
	}
	

	/**
	 * All or nothing: names are upper-cased and de-duplicated, then one SELECT checks that every
	 * name exists. If any is missing, each missing name is reported with reason code 1 and nothing
	 * is deleted; otherwise one DELETE removes them all and the data source is committed. Example:
	 * ["a", "A", "b"] becomes {"A", "B"}, and if only "A" exists, "B" is reported.
	 */
	@Override
	public void deletePolicies(String[] policyNames) throws DeleteFailureException, ImplementationException {

		// De-duplication is needed before counting. With ["A", "A"] the SELECT returns one row, 1
		// differs from 2, and removing "A" once would leave the second "A" reported as missing.
		Set set = new HashSet(Arrays.asList(convertCaseToUpper(policyNames)));
		policyNames  = (String[])set.toArray(new String[set.size()]);
		String policyQuery = null;
		String policyName = null;
		RFIDICDataSource source = null;
		try {
			// make sure the user passed policy names are uppper case as that
			// is how we store it.
			policyNames = convertCaseToUpper(policyNames);

			List<FailedEntityType> failedList = new ArrayList<FailedEntityType>();
			source = DatasourceFactory.getConnection();
			List<String> policyList = new ArrayList<String>(Arrays.asList(policyNames));
			PreparedStmtFactory psf = source.getPreparedStmtFactory();

			int noOfPoliciesToDelete = policyNames.length;
			String pQuery = new StringBuilder("SELECT POLICY_NAME FROM SERIALID.SID_POLICY WHERE POLICY_NAME IN (")
							.append(putQuestionMarks(noOfPoliciesToDelete)).append(" ) ")
							.toString();
			ParametrizedQuery stmt = psf
					.createPreparedStatement(pQuery);
			List<Object[]> recordList = (List<Object[]>) stmt.run(
					new ArrayListHandler(), policyNames);
			// The row count can equal the number of distinct names only when every one of them
			// exists.
			if (recordList.size() != noOfPoliciesToDelete) {
				Iterator<Object[]> iter = recordList.iterator();
				while (iter.hasNext()) {
					policyName = (String) iter.next()[0];
					// List.remove(Object) drops one occurrence per found row; the names left over
					// are those with no row.
					policyList.remove(policyName);
				}

				for (int i = 0; i < policyList.size(); i++) {
					FailedEntityType failedEntityType = new FailedEntityType();
					failedEntityType.setDescription(RFIDICMessages.getMessage(
							145868).getIdAndMessage());
					failedEntityType.setReasonCode("1");
					failedEntityType.setName(policyList.get(i));
					failedList.add(failedEntityType);
				}
			}

			if (failedList.size() > 0) {
				FailedEntityType[] errorDetailArray = new FailedEntityType[failedList
						.size()];
				for (int i = 0; i < failedList.size(); i++) {
					errorDetailArray[i] = failedList.get(i);
				}
				IMessage message = RFIDICMessages
						.getMessage(45868);
				logger.error(message.getIdAndMessage());
				throw new DeleteFailureException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion(),
						errorDetailArray);
			}

			
			// Reuses the placeholder count of the existence check, since the same de-duplicated
			// names are bound again.
			policyQuery = new StringBuilder("DELETE FROM SERIALID.SID_POLICY WHERE POLICY_NAME IN ( ")
					.append(putQuestionMarks(noOfPoliciesToDelete)).append(" ) ")
					.toString();

			policyNames = convertCaseToUpper(policyNames);
			stmt = psf.createPreparedStatement(policyQuery);
			// The cast makes the String array itself the parameter array, one value for each
			// placeholder.
			stmt.update((Object[])policyNames);
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396150,
						new Integer(policyNames.length).toString())
						.getIdAndMessage());
			}
			// Commits on this data source explicitly after the delete succeeds.
			source.commit();
			

		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages
					.getMessage(45821);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(),
					message.getDescription(), message.getSuggestion());
		} finally {
			// The data source is closed after both success and failure, and a close failure is
			// also reported as ImplementationException.
			try {
				source.close();
			} catch (DatabaseException e) {
				e.printStackTrace();
				IMessage message = RFIDICMessages
						.getMessage(45821);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(),
						message.getDescription(), message.getSuggestion());
			}
		}

	}

}
