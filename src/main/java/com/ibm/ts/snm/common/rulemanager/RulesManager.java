package com.ibm.ts.snm.common.rulemanager;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DBConstants;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.rfidic.utils.testexception.TestExceptionUtility;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateRuleNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.EncodingTypeNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedEntityType;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.IRulesManager;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.managers.RuleValidatorFactory;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.PaginationBean;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.numbermanager.IDSpace;
import com.ibm.ts.snm.common.utils.DBUtil;

import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * RulesManager Class.
 */
public class RulesManager implements IRulesManager {
	private static final Logger logger = Logger.getLogger(RulesManager.class);

	public static final String FAILURE = "FAILURE";

	public static final String SUCCESS = "SUCCESS";

	// boolean to check if the DBMS is DB2
	private static boolean isDB2 = false;

	// boolean to check if the DBMS is Informix
	private static boolean isIfx = false;

	// value to fetch X number of records at a time
	private static int batchSize = 200;

	/**
	 * @see com.ibm.ts.snm.common.managers.IRulesManager#createRule(java.util.List)
	 */
	@Override
	public synchronized String createRule(List<Rule> rules) throws RuleValidationException, DuplicateRuleNameException,
	        ImplementationException {

		// The cache is updated only after checkAndCreateRule has committed, so a failed create
		// leaves the cache unchanged.
		RulesCache rulesCache = RulesCache.getRulesCache();

		String returnValue = FAILURE;

		try {
			returnValue = checkAndCreateRule(rules);
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46001);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
			        message.getSuggestion());
		}

		Iterator it = rules.iterator();
		while (it.hasNext()) {
			rulesCache.addRuleForResource((Rule) it.next());
		}

		return returnValue;

	}

	/**
	 * update method updates the existing rule's end index and priority
	 *
	 * @param String
	 *            rule_name : name of the rule to be updated
	 * @param String
	 *            end_id : updated end index, value set to null if this shouldn't
	 *            be updated
	 * @param int
	 *            priority : represents the new priority for the rule
	 * @throws ImplementationException
	 * @throws RuleNotFoundException
	 * @throws DatabaseException
	 *
	 */
	public String checkAndUpdate(String rule_name, String end_id, int priority)
	        throws RuleValidationException, RuleNotFoundException, ImplementationException, DatabaseException {

		// lock the tables using the UPDATE query
		RFIDICDataSource ds = DatasourceFactory.getConnection();

		// Takes the same SID_LOCK exclusive lock and row update as rule creation, so an end-id or
		// priority change cannot interleave with an insert; the lock is released by the commit
		// below.
		String sql = "LOCK TABLE SERIALID.SID_LOCK IN EXCLUSIVE MODE";
		ds.update(sql, null);
		sql = "UPDATE SERIALID.SID_LOCK SET ID = 10001 WHERE ID = 10001";
		ds.update(sql, null);

		RulesCache rulesCache = RulesCache.getRulesCache();

		checkRuleNameNotNull(rule_name);

		// rule exists check
		Rule rule = getRuleWithoutCaching(rule_name);
		if (rule == null) {
			IMessage message = RFIDICMessages.getMessage(46017, rule_name);
			logger.error(message.getIdAndMessage());
			throw new RuleValidationException(message.getIdAndMessage(), message.getDescription(),
			        message.getSuggestion());
		}

		// black list rule
		if (1 == rule.getRule_type()) {
			IMessage message = RFIDICMessages.getMessage(46054, rule_name);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
			        message.getSuggestion());
		}

		if (rule.isSysWideRule() && end_id != null) {
			IMessage message = RFIDICMessages.getMessage(46055, rule_name);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
			        message.getSuggestion());
		}
		// exception rule
		if (2 == rule.getRule_type() && priority > -1) {
			IMessage message = RFIDICMessages.getMessage(46030);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
			        message.getSuggestion());
		}
		List rulesList = getSimilarRulesForEncodingFormat(rule.getResource_id(), null, -1, -1, -1, true,
		        rule.getRule_name());
		testEndIdAndPriority(rule, end_id, priority, rulesList);

		// update the rule in the database
		update(rule_name, end_id, priority);
		ds.commit();

		// updating the rules cache
		if (end_id != null && !"".equals(end_id.trim()))
			rule.setEnd_id(end_id);
		if (priority > 0)
			rule.setPriority(priority);
		rulesCache.addRuleForResource(rule);

		return SUCCESS;
	}

	/**
	 *
	 * checkAndCreateRules method creates a new rule by writing it to the Database.
	 *
	 * @param rules
	 *            The list of rules to be created
	 *
	 * @throws ImplementationException
	 * @throws DatabaseException
	 */
	public String checkAndCreateRule(List<Rule> rules) throws RuleValidationException, DuplicateRuleNameException,
	        ImplementationException, DatabaseException {
		RFIDICDataSource ds = null;

		try {
			ds = DatasourceFactory.getConnection();
			// lock the tables using the UPDATE query

			String sql = "LOCK TABLE SERIALID.SID_LOCK IN EXCLUSIVE MODE";
			ds.update(sql, null);
			sql = "UPDATE SERIALID.SID_LOCK SET ID = 10001 WHERE ID = 10001";
			ds.update(sql, null);

			// creating a Blacklistmgr object. Required only when creating blacklist rules
			BlackListManager blmgr = new BlackListManager();
			ResourceManager resMgr = new ResourceManager();
			IRulesValidator validator = null;

			Rule rule = null;
			Iterator ruleIterator = rules.iterator();
			while (ruleIterator.hasNext()) {
				rule = (Rule) ruleIterator.next();

				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396021, rule.getRule_name()).getIdAndMessage());
				}

				checkRuleNameNotNull(rule.getRule_name());

				validator = RuleValidatorFactory.getRuleValidatorFactory().getRuleValidator(rule.getEncoding_type());

				// System-wide rules are validated against the "*.*" resource of their encoding,
				// and their list is every rule of that encoding across all resources.
				if (rule.isSysWideRule())
					rule.setResource_id(getSystemVideResource(rule.getEncoding_type()));

				// Validate the rule attributes
				validator.validate(rule, false);

				// Validation success !Check whether the rule is a blacklist rule
				if (1 == rule.getRule_type()) {
					blmgr.applyBlackList(rule);
				} else {
					// getting a list of all the existing rules for the resource
					List rulesList = null;
					if (rule.isSysWideRule())
						rulesList = getAllMatchingRules(rule.getEncoding_type());
					else
						rulesList = getSimilarRulesForEncodingFormat(rule.getResource_id(), null, -1, -1, -1, true,
						        null);

					// set the priority if non is defined
					if (rule.getRule_type() == 0) {
						// Normal rules without a positive priority get the highest matching
						// priority plus one; an explicit priority must not clash with an existing
						// one.
						if (rule.getPriority() < 1)
							rule.setPriority(getRulePriority(rule, rulesList));
						else
							validator.checkExistingPriorities(rule, rulesList);
					}
					// check if the same rule exist
					validator.isNoOverlapFound(rule, rulesList);
				}
				// The resource id is resolved again just before insert so that the stored row
				// points at the "*.*" resource.
				if (rule.isSysWideRule())
					rule.setResource_id(resMgr.getResource("*.*", rule.getEncoding_type()).getResourceID());
				// writing the rule to the database

				rule.setRule_id(insertRuleForResource(rule));

				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396032, rule.getRule_name()).getIdAndMessage());
				}
			}
			// Fault injection framework call
			TestExceptionUtility.throwDatabaseException("SNMCreateOrImportRuleBeforeCommit");
			// Fault injection framework
			TestExceptionUtility.throwDatabaseException("SNMCreateResourceBeforeCommit");
			ds.commit();

		} catch (InvalidRangeException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46001);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
			        message.getSuggestion());
		}

		return SUCCESS;

	}

	/*
	 * Private method that returns the resource_id of the system wide resource for a
	 * given tag encode type.
	 *
	 */
	private int getSystemVideResource(String encoding_type) throws DatabaseException {
		int res_id = -1;
		RFIDICDataSource ds = DatasourceFactory.getConnection(); // get the
		// Connection

		String sql = "" + "SELECT RES.RESOURCE_ID FROM SERIALID.SID_RESOURCE RES, SERIALID.ENCODINGTYPE ENC "
		        + "WHERE RES.RESOURCE_IDENTIFIER = '*.*' AND RES.ENCODING_TYPE = " + "(SELECT ENCODING_ID FROM "
		        + "SERIALID.ENCODINGTYPE ENC WHERE ENC.ENCODING_NAME = ?)";

		PreparedStmtFactory psf = ds.getPreparedStmtFactory();

		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		if (logger.isDebugEnabled()) {
			logger.debug(sql);
		}

		List<Object[]> recordList = (List) pstmt.run(new ArrayListHandler(), new Object[] { encoding_type.toUpperCase() });
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396082, new Integer(recordList.size()).toString()).getIdAndMessage());
		}

		if (recordList != null && recordList.size() > 0) {
			// fetching the resource id from the first record
			Object[] col = recordList.get(0);
			res_id = DBUtil.toInt(col[0]);
		}
		return res_id;
	}

	/**
	 * Retrieves the list of rules within the given resource.
	 *
	 * @param resource
	 * @return List
	 * @throws DatabaseException
	 * @throws EncodingTypeNotSupportedException
	 * @throws ImplementationException
	 */
	@Override
	public List<Rule> getAllRules(IResource resource)
	        throws DatabaseException, EncodingTypeNotSupportedException, ImplementationException {
		return getRulesForResourceFromDB(resource);
	}

	/**
	 * Retrieves the list of rules as per the given array of rules.
	 *
	 * @param Rule
	 *            [] rules
	 * @return List
	 * @throws RuleNotFoundException
	 * @throws ImplementationException
	 */
	@Override
	public List<Rule> getAllRules(Rule[] rules) throws RuleNotFoundException, ImplementationException {

		return getRules(rules, null);
	}

	/**
	 * Retrieves the list of rules as per the given array of rules.
	 *
	 * @param Rule
	 *            [] rules
	 * @return List
	 * @throws RuleNotFoundException
	 * @throws ImplementationException
	 */
	@Override
	public List<Rule> getRules(Rule[] rules, PaginationBean paginate) throws RuleNotFoundException, ImplementationException {
		List<Rule> result = null;

		final String rulBaseQuery = "SELECT RUL.RULE_ID, RUL.RULE_NAME, RUL.RESOURCE_ID, RUL.ALLOCATION_TYPE, "
		        + "RUL.ALLOCATION_STRATEGY, RUL.ID_TYPE, RUL.ENCODING_TYPE, "
		        + "RUL.RULE_TYPE, RUL.START_RANGE, RUL.END_RANGE, RUL.PRIORITY, " + "RUL.IS_SYSRUL, RES.RESOURCE_NAME "
		        + "FROM SERIALID.SID_RULE RUL, SERIALID.SID_RESOURCE RES WHERE RUL.RESOURCE_ID=RES.RESOURCE_ID";

		StringBuffer strBuff = new StringBuffer();
		strBuff.append(rulBaseQuery);

		boolean firstRule = true;
		List<Object> params = new ArrayList<Object>();

		// constructing sql
		if (rules != null && rules.length > 0) {

			for (int i = 0; i < rules.length; i++) {
				boolean closeBrack = true;

				// The first filter set is ANDed onto the base query; each later set becomes a
				// UNION of another full base query, so results match any of the given rules.
				if (firstRule) {
					strBuff.append(" AND");
					firstRule = false;
					closeBrack = false;

				} else {
					strBuff.append(" UNION ( " + rulBaseQuery + " AND");
				}

				boolean isFirst = true;
				Rule rule = rules[i];

				if (rule.getRule_id() > -1) {
					strBuff.append(" RUL.RULE_ID = " + rule.getRule_id());
					isFirst = false;
				}
				if (rule.getRule_name() != null && !"".equals(rule.getRule_name().trim())) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.RULE_NAME LIKE ? ESCAPE '\\'");
					// Names are stored upper case, and "*" works as a wildcard: "abc*" becomes the
					// LIKE pattern "ABC%"; "_" and "%" match only themselves.
					params.add(rule.getRule_name().replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%")
					        .replace("*", "%").toUpperCase());
					isFirst = false;
				}
				if (rule.getResource_id() > -1) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.RESOURCE_ID = " + rule.getResource_id());
					isFirst = false;
				}
				if (rule.getAllocation_type() > -1) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.ALLOCATION_TYPE = " + rule.getAllocation_type());
					isFirst = false;
				}
				if (rule.getAllocation_strategy() > -1) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.ALLOCATION_STRATEGY = " + rule.getAllocation_strategy());
					isFirst = false;
				}
				if (rule.getIdtype() > -1) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.ID_TYPE = " + rule.getIdtype());
					isFirst = false;
				}
				if (rule.getEncoding_type() != null && !"".equals(rule.getEncoding_type().trim())) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.ENCODING_TYPE = ?");
					params.add(rule.getEncoding_type());
					isFirst = false;
				}
				if (rule.getRule_type() > -1) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.RULE_TYPE = " + rule.getRule_type());
					isFirst = false;
				}
				if (rule.getStart_id() != null && !"".equals(rule.getStart_id().trim())) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.START_RANGE = ?");
					params.add(rule.getStart_id());
					isFirst = false;
				}
				if (rule.getEnd_id() != null && !"".equals(rule.getEnd_id().trim())) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.END_RANGE = ?");
					params.add(rule.getEnd_id());
					isFirst = false;
				}
				if (rule.getPriority() > -1) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.PRIORITY = " + rule.getPriority());
					isFirst = false;
				}
				if (rule.isSysWideRule()) {
					if (!isFirst) {
						strBuff.append(" AND");
					}
					strBuff.append(" RUL.IS_SYSRUL = ?");
					isFirst = false;
					params.add(new Boolean(true));
				}
				if (closeBrack) {
					strBuff.append(" ) ");
				}

				strBuff.append("\n");

				// A rule with no filter set drops its dangling " AND" (first rule) or the whole
				// "UNION (" clause it opened (later rules).
				if (isFirst) {
					if (!firstRule & !closeBrack) {
						strBuff.replace(strBuff.lastIndexOf("AND"), strBuff.length(), "");
					} else {
						strBuff.replace(strBuff.lastIndexOf("UNION"), strBuff.length(), "");
					}
				}
			}
		}

		try {
			String sql = strBuff.toString();
			if (paginate != null) {
				sql = getOptimizeQueryForPagination(sql, paginate);
			}
			RFIDICDataSource dataSource = DatasourceFactory.getConnection();
			PreparedStmtFactory psf = dataSource.getPreparedStmtFactory(); // get
			ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			}
			List<Object[]> recordList = (List) pstmt.run(new ArrayListHandler(), params.isEmpty() ? null : params.toArray());
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396082, new Integer(recordList.size()).toString()).getIdAndMessage());
			}

			if (recordList != null && recordList.size() > 0) {
				// iterating the resultset
				Iterator<Object[]> recIterator = recordList.iterator();
				Object[] col;
				result = new ArrayList<Rule>();

				// fetching rules one by one
				while (recIterator.hasNext()) {
					col = recIterator.next();

					Rule rule = setRuleValues(col);
					// adding the rule to the returnList
					result.add(rule);
				}
				return result;
			}
			// An empty result is an error only when filters were given; with no filters, null is
			// returned.
			if (rules != null && rules.length > 0) {
				IMessage message = RFIDICMessages.getMessage(46044);
				throw new RuleNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46031);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}

		return result;
	}

	/**
	 * returns the rule object, given the name of the rule.
	 *
	 * @param rule_name
	 *            String rule name
	 * @return Rule the rule with the given name
	 */
	@Override
	public Rule getRule(String rule_name) throws RuleNotFoundException, ImplementationException, RuleValidationException {
		Rule rule = getRuleWithoutCaching(rule_name);

		RulesCache cache = RulesCache.getRulesCache();
		// Cache membership is checked with the name as given, while the lookup used the upper-case
		// name.
		if (rule != null && !cache.containsKey(rule_name)) {
			cache.addRuleForResource(rule);
		}
		return rule;
	}

	/**
	 * returns the rule with the given name from the cache, or from the database
	 * if it is not cached.
	 *
	 * @param rule_name
	 * @return
	 * @throws RuleNotFoundException
	 * @throws ImplementationException
	 * @throws RuleValidationException
	 */
	Rule getRuleWithoutCaching(String rule_name) throws RuleNotFoundException, ImplementationException, RuleValidationException {
		checkRuleNameNotNull(rule_name);

		Rule rule = null;
		RulesCache rules_cache = RulesCache.getRulesCache();

		// Cache keys are upper-case names; the database lookup below matches case-insensitively
		// through the upper-cased LIKE pattern.
		rule = rules_cache.getRule(rule_name.toUpperCase());

		if (rule == null) {
			Rule tempRule = new Rule();
			tempRule.setRule_name(rule_name);
			Rule[] rules = { tempRule };
			rule = getRule(rules);
		}

		return rule;
	}

	/**
	 * returns the rule object, given a rule object containing the parameters to be
	 * searched for.
	 *
	 * @param Rule[]
	 *            rules a rule object with the parameters to be matched set.
	 * @return Rule the rule with the given name
	 */
	private Rule getRule(Rule[] rules) throws RuleNotFoundException, ImplementationException {
		List result = getAllRules(rules);
		Iterator iter = result.iterator();
		// Callers get the first matching row; an empty result has already raised
		// RuleNotFoundException in getRules.
		return (Rule) iter.next();
	}

	/**
	 * returns the rule object, given the rule id of the rule.
	 *
	 * @param int
	 *            rule_id - rule id
	 * @return Rule the rule with the given id
	 */
	@Override
	public Rule getRule(int rule_id) throws RuleNotFoundException, ImplementationException {
		Rule rule = null;
		RulesCache rules_cache = RulesCache.getRulesCache();

		rule = rules_cache.getRule(rule_id);

		if (rule == null) {
			Rule tempRule = new Rule();
			tempRule.setRule_id(rule_id);
			Rule[] rules = { tempRule };
			rule = getRule(rules);
		}

		return rule;
	}

	/**
	 * updates the end index and priority of an existing rule.
	 *
	 * @param String
	 *            rule_name, String end_id, int priority
	 * @return SUCCESS or FAILURE
	 */
	@Override
	public String updateRule(String rule_name, String end_id, int priority)
	        throws RuleValidationException, RuleNotFoundException, ImplementationException {
		String returnValue = FAILURE;

		try {
			returnValue = checkAndUpdate(rule_name, end_id, priority);
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46025);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		return returnValue;
	}

	/**
	 * checks whether the end index of a rule can be updated
	 *
	 * @param new_endId
	 *            : the new endid
	 * @param rule
	 *            : the rule who's endid is to be altered
	 * @param rules
	 *            : complete list of rules for the resource
	 * @throws ImplementationException
	 * @throws ParseException
	 * @throws OutOfBoundsException
	 *
	 */
	private void isUpdateAllowed(String new_endId, Rule rule, List rules) throws ImplementationException, ParseException,
	        OutOfBoundsException, DatabaseException, RuleValidationException, InvalidRangeException {

		Collator comparator = RuleComparator.getRuleComparator().getComparator();

		// Shrinking only needs the consumed-id check; growing needs an overlap check on the newly
		// added stretch from the old end to the new end.
		if (comparator.compare(new_endId, rule.getEnd_id()) < 0) {

			// the new end id is smaller than the current end id
			// shrinking is only allowed if the removed ids are not consumed yet
			rule.setEnd_id(new_endId);
			if (IsNumberAlreadyConsumed(rule)) {
				IMessage message = RFIDICMessages.getMessage(46028);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
				        message.getSuggestion());
			}
		} else {
			IRulesValidator validator = RuleValidatorFactory.getRuleValidatorFactory().getRuleValidator(rule.getEncoding_type());
			List overlapRules = validator.getOverlappingRules(rule, rules);
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396083, overlapRules).getIdAndMessage());
			}
			Rule temp_rule = new Rule();
			temp_rule.setStart_id(rule.getEnd_id());
			temp_rule.setEnd_id(new_endId);
			temp_rule.setIdtype(rule.getIdtype());

			List overlappingRules = validator.getOverlappingRules(temp_rule, rules);
			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396084, overlappingRules).getIdAndMessage());
			}
			if (overlappingRules != null && !overlappingRules.isEmpty()) {
				if (overlapRules != null) {
					// Rules that already overlap the current range are ignored, so only overlaps
					// introduced by the extension are reported.
					overlappingRules.removeAll(overlapRules);
				}
				if (!overlappingRules.isEmpty()) {
					Iterator iter = overlappingRules.iterator();
					StringBuffer strBuf = new StringBuffer();
					while (iter.hasNext()) {
						strBuf.append(iter.next());
						strBuf.append(", ");
					}
					String rulNames = strBuf.substring(0, strBuf.lastIndexOf(","));
					IMessage message = RFIDICMessages.getMessage(46040, rule.getRule_name(), rulNames);
					logger.error(message.getIdAndMessage());
					throw new RuleValidationException(message.getIdAndMessage(), message.getDescription(),
					        message.getSuggestion());

				}
			}
		}
	}

	/**
	 * returns all rules for the resource.
	 *
	 * @param IResource
	 *            resource
	 */
	private List getRulesForResourceFromDB(IResource resource)
	        throws DatabaseException, EncodingTypeNotSupportedException, ImplementationException {
		return getSimilarRulesForEncodingFormat(resource.getResourceID(), null, -1, -1, -1, true, null);
	}

	/**
	 * inserts the rule into the database
	 *
	 * @param Rule
	 *            rule
	 */
	private int insertRuleForResource(Rule rule) throws DatabaseException {
		RFIDICDataSource ds = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = ds.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.getInsertGeneratedKeyStatement(DBConstants.Table_sid_rule);
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396085, pstmt.getSQL()).getIdAndMessage());
		}

		boolean hasAllocation = true;
		int ruleType = rule.getRule_type();
		// black list and exception rules have no allocation settings or priority
		if (1 == ruleType || 2 == ruleType) {
			hasAllocation = false;
		}
		Object[] params = { rule.getRule_name().toUpperCase(), new Integer(rule.getResource_id()),
				(hasAllocation) ? new Integer(rule.getAllocation_type()) : null,
				(hasAllocation) ? new Integer(rule.getAllocation_strategy()) : null, new Integer(rule.getIdtype()),
		        rule.getEncoding_type(), new Integer(ruleType), rule.getStart_id(), rule.getEnd_id(),
		        (hasAllocation) ? new Integer(rule.getPriority()) : null, (rule.isSysWideRule()) ? new Boolean(true) : new Boolean(false) };

		return pstmt.insertAndReturnGenKey(params);
	}

	/**
	 * returns the similar rules for the given resource parameters.
	 *
	 * @param int
	 *            resource_id
	 * @param String
	 *            encodingType
	 * @param int
	 *            allocationType
	 * @param int
	 *            idType
	 * @param int
	 *            ruleType
	 * @return List - returns the list of similar rules
	 * @throws DatabaseException
	 **/
	private List getSimilarRulesForResource(int resource_id, String encodingType, int allocationType, int idType, int ruleType)
	        throws DatabaseException {
		return getSimilarRulesForEncodingFormat(resource_id, encodingType, allocationType, idType, ruleType, false, null);
	}

	/**
	 * Return list of all rules matching the given encoding format
	 *
	 * @param resource_id
	 *            The resource id
	 * @param encodingFormat
	 *            encoding format
	 * @param allocationType
	 *            allocationtype 0 dense / 1 sparse
	 * @param idType
	 *            idtype 0 decimal, 1 binary etc.
	 * @param rule_type
	 *            rule type. 0 normal 1 Black List 2 Exception
	 * @param considerEquivalentEncodings
	 *            flag that will determine if search for matching encodings should
	 *            be performed using the equivalent encoding mapping as well. TRUE
	 *            = use equivalent encoding mapping. FALSE = do not use equivalent
	 *            encoding mapping.
	 * @return List
	 * @throws DatabaseException
	 */
	public List getSimilarRulesForEncodingFormat(int resource_id, String encodingFormat, int allocationType, int idType,
	        int rule_type, boolean considerEquivalentEncodings, String rule_name) throws DatabaseException {

		List rules = null;
		StringBuffer strBuf = new StringBuffer();
		List params = new ArrayList();
		boolean excludeName = false;

		strBuf.append("SELECT * FROM SERIALID.SID_RULE RUL WHERE RUL.RESOURCE_ID = ? ");
		params.add(new Integer(resource_id));

		if (encodingFormat != null && !"".equals(encodingFormat.trim())) {
			if (!considerEquivalentEncodings) {
				strBuf.append(" AND RUL.ENCODING_TYPE = ?");
				params.add(encodingFormat);
			} else {
				strBuf.append(" AND");
				// With equivalent encodings and an empty equivalent list this appends an empty
				// condition, so callers here pass null for the encoding.
				strBuf.append(getEquivalentEncodings(encodingFormat));
			}

		}

		// Also use allocation type if provided
		if (allocationType > -1) {
			strBuf.append(" AND RUL.ALLOCATION_TYPE = ?");
			params.add(new Integer(allocationType));
		}

		// Also use id type if provided
		if (idType > -1) {
			strBuf.append(" AND RUL.ID_TYPE = ?");
			params.add(new Integer(idType));
		}
		if (rule_type > -1) {
			strBuf.append(" AND RUL.RULE_TYPE = ?");
			params.add(new Integer(rule_type));
		}

		if (rule_name != null && !"".equals(rule_name)) {
			strBuf.append(" AND RUL.RULE_NAME <> ?");
			excludeName = true;
			params.add(rule_name);
		}

		// System-wide rules live on the "*.*" resource of the same encoding type, so they are
		// unioned in and every rule list includes them.
		strBuf.append(" UNION (SELECT * FROM SERIALID.SID_RULE RUL WHERE RUL.RESOURCE_ID="
		        + "(SELECT RESOURCE_ID FROM SERIALID.SID_RESOURCE RES WHERE RES.ENCODING_TYPE=(SELECT "
		        + "ENCODING_TYPE FROM SERIALID.SID_RESOURCE RES1 WHERE RES1.RESOURCE_ID = ");
		strBuf.append(resource_id);
		strBuf.append(") AND RES.RESOURCE_IDENTIFIER = '*.*')");

		// The name exclusion is repeated for the union branch so that the rule being updated is
		// left out of both halves.
		if (excludeName) {
			strBuf.append(" AND RUL.RULE_NAME <> ?");
			params.add(rule_name);
		}

		// Also use allocation type if provided
		if (allocationType > -1) {
			strBuf.append(" AND RUL.ALLOCATION_TYPE = ");
			strBuf.append(allocationType);
		}

		// Also use id type if provided
		if (idType > -1) {
			strBuf.append(" AND RUL.ID_TYPE = ");
			strBuf.append(idType);
		}
		if (rule_type > -1) {
			strBuf.append(" AND RUL.RULE_TYPE = ");
			strBuf.append(rule_type);
		}
		strBuf.append(" )");

		String sql = strBuf.toString();

		RFIDICDataSource dataSource = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = dataSource.getPreparedStmtFactory(); // get
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		List recordList = (List) pstmt.run(new ArrayListHandler(), params.toArray());
		if (recordList != null && recordList.size() > 0) {
			// iterating the resultset
			Iterator recIterator = recordList.iterator();
			Object[] col;
			rules = new ArrayList();

			// fetching rules one by one
			while (recIterator.hasNext()) {
				col = (Object[]) recIterator.next();
				// fetching rule properties

				Rule rule = setRuleValues(col);
				// adding the rule to the returnList
				rules.add(rule);

			}

			return rules;
		}
		return rules;
	}

	/**
	 * This method will set the values of the sql resultset onto a rule object
	 *
	 * @param Object[]
	 *            col the array containing the rule values
	 */
	private Rule setRuleValues(Object[] col) {
		Rule rule = new Rule();

		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396021, col[1]).getIdAndMessage());
		}

		rule.setRule_id(DBUtil.toInt(col[0]));
		rule.setRule_name((String) col[1]);
		rule.setResource_id(DBUtil.toInt(col[2]));
		// Blacklist and exception rules are stored with null allocation and priority columns, read
		// back as -1.
		rule.setAllocation_type((col[3] == null) ? -1 : DBUtil.toInt(col[3]));
		rule.setAllocation_strategy((col[4] == null) ? -1 : DBUtil.toInt(col[4]));
		rule.setIdtype(DBUtil.toInt(col[5]));
		rule.setEncoding_type((String) col[6]);
		rule.setRule_type(DBUtil.toInt(col[7]));
		rule.setStart_id((String) col[8]);
		rule.setEnd_id((String) col[9]);
		rule.setPriority((col[10] == null) ? -1 : DBUtil.toInt(col[10]));
		// IS_SYSRUL is read as a "Y" flag; a null column means not system wide.
		rule.setSysWideRule((col[11] == null) ? false : "Y".equalsIgnoreCase(col[11].toString().trim()));
		return rule;
	}

	/**
	 * Updates the rule in the database
	 *
	 * @param String
	 *            rule_name
	 * @param String
	 *            end_index
	 * @param int
	 *            priority
	 */
	private void update(String rule_name, String end_index, int priority) throws DatabaseException {

		List list = new ArrayList();
		StringBuffer strBuf = new StringBuffer();
		boolean isFirst = true;

		strBuf.append("UPDATE SERIALID.SID_RULE SET");

		if (end_index != null && !"".equals(end_index.trim())) {
			strBuf.append(" END_RANGE = ?");
			list.add(end_index);
			isFirst = false;
		}
		// A priority of 0 or less leaves PRIORITY unchanged; checkAndUpdate always passes either an end id
		// or a positive priority.
		if (priority > 0) {
			if (!isFirst) {
				strBuf.append(" ,");
			}
			strBuf.append(" PRIORITY = ?");
			list.add(new Integer(priority));
		}
		strBuf.append(" WHERE RULE_NAME = ?");
		list.add(rule_name.toUpperCase());

		String sql = strBuf.toString();

		RFIDICDataSource ds = DatasourceFactory.getConnection(); // get the
		// Connection
		PreparedStmtFactory psf = ds.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396085, pstmt.getSQL()).getIdAndMessage());
		}

		pstmt.update(list.toArray());
	}

	/**
	 * This method checks whether the present rule max range has been already
	 * consumed
	 *
	 * @param Rule
	 *            rule
	 */
	private boolean IsNumberAlreadyConsumed(Rule rule)
	        throws ParseException, OutOfBoundsException, DatabaseException, InvalidRangeException {

		IDSpace currentIdSpace = IDSpaceMangerImpl.getIDSpaceManager().getCurrentIDSpace(rule);
		if (currentIdSpace == null) {
			return false;
		}

		IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);

		Collator comparator = RuleComparator.getRuleComparator().getComparator();

		// getting the last id consumed by the customer

		String idSpace_Start = currentIdSpace.getStart();
		long quantity = currentIdSpace.getQuantity();
		long available = currentIdSpace.getAvailable();

		// Index of the last consumed id: quantity 100 with 30 available gives offset 69, the 70th
		// id from the space start.
		String lastConsumedId = enumerator.getNthNumber(idSpace_Start, rule, quantity - available - 1);

		String end_id = rule.getEnd_id();
		// checking if the last consumed id
		if (comparator.compare(lastConsumedId, end_id) > 0) {

			return true;

		} else {
			// get the *actual* end of this Id space
			String idSpaceActualEnd = enumerator.getNthNumber(idSpace_Start, rule, quantity - 1);

			// Ids past the new end are removed from the space: new end at offset 79 of a 100-id
			// space gives a range size of 21, so diff is 20, quantity drops to 80 and available by
			// 20.
			long diff = enumerator.getRangeSize(end_id, idSpaceActualEnd, rule) - 1;

			// This write happens inside the check, so asking whether a number is consumed also
			// shrinks the id space when it returns false and the new end lies inside it.
			if (diff > 0)
				IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(currentIdSpace.getIdSpaceId(), null, quantity - diff,
				        available - diff);

		}
		return false;
	}

	/**
	 *
	 * This is the Private method that extracts the equivalent encoding types and
	 * constructs the where clause for the encodings that are to be searched.
	 *
	 * @param encodingType
	 * @return
	 */
	private String getEquivalentEncodings(String encodingType) {

		String sql = "";
		StringBuffer strBuffer = new StringBuffer();

		String[] equivalentEncodingTypes = null;
		try {
			equivalentEncodingTypes = TagFamilyFactory.getInstance().getTagFamily(encodingType)
			        .getEquivalentEncoding(encodingType);
		} catch (Exception e) {
			// do nothing.
		}

		if (equivalentEncodingTypes != null) {

			for (int i = 0; i < equivalentEncodingTypes.length; i++) {
				strBuffer.append("'");
				strBuffer.append(equivalentEncodingTypes[i]);
				strBuffer.append("',");
			}

			sql = " RUL.ENCODING_TYPE IN (" + strBuffer.substring(0, strBuffer.lastIndexOf(",")) + ")";
			if (logger.isDebugEnabled()) {
				logger.debug(sql);
			}
			return sql;
		}

		return sql;
	}

	/**
	 *
	 * @see com.ibm.ts.snm.common.managers.IRulesManager#getRulePriorities(int,
	 *      java.lang.String, int, int, int)
	 */
	@Override
	public Map<String, Integer> getRulePriorities(int resource_id, String encodingType, int allocationType, int idType,
	        int ruleType) throws ImplementationException, DatabaseException {
		// black list rules have no priority
		if (1 == ruleType) {
			IMessage message = RFIDICMessages.getMessage(46030);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		List rulesList = getSimilarRulesForResource(resource_id, encodingType, allocationType, idType, ruleType);
		if (rulesList == null) {
			IMessage message = RFIDICMessages.getMessage(46044);
			logger.error(message.getIdAndMessage());
			throw new RuleNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		return getRulePriorityMap(rulesList);
	}

	/**
	 * getRulePriorityMap retrieves the map containing the rule name and priority
	 * for each of the rules
	 *
	 * @param List
	 *            rulesList : list of rules
	 * @return Map map
	 */
	private Map getRulePriorityMap(List rulesList) {
		Map rulePriorityMap = new HashMap();

		// putting the rule name and the corresponding priority into
		// a hash map ruleName, priority
		Iterator iter = rulesList.iterator();
		Rule rule = null;
		while (iter.hasNext()) {
			rule = (Rule) iter.next();
			rulePriorityMap.put(rule.getRule_name(), new Integer(rule.getPriority()));
			RulesCache.getRulesCache().addRuleForResource(rule);
		}
		return rulePriorityMap;
	}

	/**
	 *
	 * @see com.ibm.ts.snm.common.managers.IRulesManager#setRulePriorities(int,
	 *      java.lang.String, int, int, int, java.util.Map)
	 */
	@Override
	public void setRulePriorities(int resource_id, String encodingType, int allocationType, int idType, int ruleType,
	        Map<String, Integer> rulePriorityMap) throws RuleNotFoundException, ImplementationException, RuleValidationException {
		// black list and exception rules have no priority
		if (1 == ruleType || 2 == ruleType) {
			IMessage message = RFIDICMessages.getMessage(46030);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		try {
			checkAndSetRulPrior(resource_id, encodingType, allocationType, idType, ruleType, rulePriorityMap);
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46024);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
	}

	/**
	 * checkAndSetRulPrior verifies the input parameter rulePriorityMap and puts the
	 * new priorities for the corresponding rules
	 *
	 * @param int resource_id : parameter
	 * @param java.lang.String encodingType : parameter
	 * @param int allocationType : parameter
	 * @param int idType : parameter
	 * @param int ruleType : parameter
	 * @param Map rulePriorityMap : parameter
	 * @throws ImplementationException
	 */
	public void checkAndSetRulPrior(int resource_id, String encodingType, int allocationType, int idType, int ruleType,
	        Map rulePriorityMap) throws ImplementationException, DatabaseException {

		Map existingPriorityMap = getRulePriorities(resource_id, encodingType, allocationType, idType, ruleType);
		if (existingPriorityMap != null) {
			// A TreeSet keeps one entry per priority value, so a size mismatch means two rules
			// were asked to take the same priority.
			Set set = new TreeSet(rulePriorityMap.values());
			if (rulePriorityMap.size() != set.size()) {
				// Duplicate priorities found , throw exceptoin
				IMessage message = RFIDICMessages.getMessage(46023);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
		}
		updatePriorities(rulePriorityMap, existingPriorityMap);

	}

	/**
	 * updatePriorities updates the existing priority map and creates the new
	 * priority map with the updated priority to the rule names
	 *
	 * @param rulePriorityMap : populate by the client
	 * @param existingPriorityMap : corresponding to their rules in DB
	 * @throws ImplementationException : internal error
	 */
	private void updatePriorities(Map rulePriorityMap, Map existingPriorityMap) throws ImplementationException, DatabaseException {
		List rulesList = new ArrayList();
		RFIDICDataSource ds = DatasourceFactory.getConnection();
		Set keySet = rulePriorityMap.keySet();
		Iterator iter = keySet.iterator();
		String ruleName = null;
		String oldRuleName = null;
		Integer priority = null;
		while (iter.hasNext()) {
			ruleName = (String) iter.next();
			priority = (Integer) rulePriorityMap.get(ruleName);

			if (!existingPriorityMap.containsKey(ruleName)) {
				IMessage message = RFIDICMessages.getMessage(46021, ruleName);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}

			// A requested priority already held by another rule is accepted only if that rule is
			// also in the request, so priorities are swapped, not duplicated.
			oldRuleName = (String) getKeyFromValue(existingPriorityMap, priority);
			if (oldRuleName != null && !rulePriorityMap.containsKey(oldRuleName)) {
				IMessage message = RFIDICMessages.getMessage(46022, ruleName, oldRuleName);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
				        message.getSuggestion());
			}

		}
		// All checks run over every entry before any UPDATE is issued, so a bad entry leaves the
		// table untouched.
		Iterator newIter = keySet.iterator();
		Rule rul = null;
		while (newIter.hasNext()) {
			ruleName = (String) newIter.next();
			int prior = ((Integer) rulePriorityMap.get(ruleName)).intValue();
			rul = getRuleWithoutCaching(ruleName);
			Rule tempRule;
			try {
				tempRule = (Rule) rul.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				IMessage message = RFIDICMessages.getMessage(46046);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
			tempRule.setPriority(prior);
			update(ruleName, null, prior);
			rulesList.add(tempRule);
		}

		// Fault injection framework call
		TestExceptionUtility.throwDatabaseException("SNMSetRulePriortiesBeforeCommit");

		// The cache is refreshed only after the commit succeeds, so a failed commit leaves cached
		// priorities matching the database.
		ds.commit();
		Rule rule = null;
		Iterator it = rulesList.iterator();
		while (it.hasNext()) {
			rule = (Rule) it.next();
			if (logger.isDebugEnabled()) {
				Object[] argsListForMessage = { rule.getRule_name(), new Integer(rule.getPriority()).toString() };
				logger.debug(RFIDICMessages.getMessage(21396086, argsListForMessage).getIdAndMessage());
			}
			// updating the rules
			RulesCache.getRulesCache().addRuleForResource(rule);
		}
	}

	/**
	 *
	 * @see com.ibm.ts.snm.common.managers.IRulesManager#setRulePriorities(java.util.Map)
	 */
	@Override
	public void setRulePriorities(Map<String, Integer> rulePriorityMap) throws RuleNotFoundException, ImplementationException,
	        RuleValidationException {

		if (rulePriorityMap != null && !rulePriorityMap.isEmpty()) {
			String ruleName = rulePriorityMap.keySet().iterator().next();
			Rule rule = getRuleWithoutCaching(ruleName);
			setRulePriorities(rule.getResource_id(), rule.getEncoding_type(), rule.getAllocation_type(), rule.getIdtype(),
			        rule.getRule_type(), rulePriorityMap);
		}
	}

	/**
	 * getRulePriority returns the next priority for a rule.
	 *
	 * @param rulesList
	 *            : list of rules
	 * @param rule
	 *            : the input rule
	 * @return int the highest priority of the matching rules plus one, or 1 if
	 *         there are no rules
	 */
	private int getRulePriority(Rule rule, List rulesList) {

		if (rulesList == null || rulesList.isEmpty()) {
			return 1;
		}

		Iterator iter = rulesList.iterator();
		Rule existingRule;

		int resource_id = rule.getResource_id();
		int allocation_type = rule.getAllocation_type();
		int idType = rule.getIdtype();
		String encodingType = rule.getEncoding_type();
		int ruleType = rule.getRule_type();

		int highestPriority = 0;
		while (iter.hasNext()) {
			existingRule = (Rule) iter.next();

			// Only rules with the same resource, allocation type, id type, encoding and rule type
			// share a priority sequence: matches with priorities 2 and 5 give 6.
			if (resource_id == existingRule.getResource_id() && allocation_type == existingRule.getAllocation_type()
			        && idType == existingRule.getIdtype() && encodingType.equals(existingRule.getEncoding_type())
			        && ruleType == existingRule.getRule_type()) {
				int rulPriority = existingRule.getPriority();

				if (highestPriority < rulPriority) {
					highestPriority = rulPriority;
				}
			}
		}
		return ++highestPriority;
	}

	/**
	 * returns the key corresponding to the value.
	 *
	 * @param Map
	 *            map : map containing the key and priority pair
	 * @param Object
	 *            val : the value
	 */
	private Object getKeyFromValue(Map map, Object value) {
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Integer valueFromMap = (Integer) map.get(key);
			if (valueFromMap.equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * checks if the rule name is not null
	 *
	 * @param rule_name
	 * @throws RuleValidationException
	 */
	private void checkRuleNameNotNull(String rule_name) throws RuleValidationException {
		// A blank name and the literal text "null" are rejected as well as a null reference.
		if (rule_name == null || "".equals(rule_name.trim()) || "null".equalsIgnoreCase(rule_name.trim())) {
			IMessage message = RFIDICMessages.getMessage(46042);
			logger.error(message.getIdAndMessage());
			throw new RuleValidationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
	}

	/**
	 * This method will return all the rules for a given encoding type
	 *
	 * @param encodingType
	 * @return
	 * @throws DatabaseException
	 * @throws ImplementationException
	 */
	private List getAllMatchingRules(String encodingType) throws DatabaseException, ImplementationException {
		RFIDICDataSource ds = DatasourceFactory.getConnection(); // get the
		// connection
		isDB2 = ds.getDatasouceFactory().isDB2();
		isIfx = ds.getDatasouceFactory().isInformix();

		boolean moreRows = true;
		Object[] col;

		List rulesList = new ArrayList();
		int count = 0;
		String sql = "";
		while (moreRows) {
			sql = getOptimizedQuery(encodingType, count);

			List recordList = (List) ds.runQuery(sql, new ArrayListHandler());
			if (recordList != null && recordList.size() > 0) {
				// iterating the resultset
				Iterator recIterator = recordList.iterator();
				// fetching rules one by one
				while (recIterator.hasNext()) {
					col = (Object[]) recIterator.next();
					Rule rule = setRuleValues(col);
					rulesList.add(rule);
				}
				// A batch shorter than batchSize is the last; a full batch triggers one more
				// query, which may return nothing.
				if (recordList.size() < batchSize) {
					moreRows = false;
				}
			} else {
				moreRows = false;
			}
			count++;
		}

		return rulesList;
	}

	/**
	 * This method returns the optimized query to fetch X number of rules at a time
	 *
	 * @param encodingType
	 * @param count
	 * @return
	 */
	private String getOptimizedQuery(String encodingType, int count) {
		String sql = "SELECT RUL.RULE_ID, RUL.RULE_NAME, RUL.RESOURCE_ID, RUL.ALLOCATION_TYPE, "
		        + "RUL.ALLOCATION_STRATEGY, RUL.ID_TYPE, RUL.ENCODING_TYPE, "
		        + "RUL.RULE_TYPE, RUL.START_RANGE, RUL.END_RANGE, " + "RUL.PRIORITY, RUL.IS_SYSRUL "
		        + "FROM SERIALID.SID_RULE RUL WHERE" + getEquivalentEncodings(encodingType);

		StringBuffer strBuff = new StringBuffer();
		strBuff.append(sql);

		// Batches are 1-based row windows: count 2 with batch 200 gives rows 401 to 600.
		int offset = count * batchSize;

		if (isDB2) {
			strBuff.insert(strBuff.indexOf("FROM"), ", rownumber() OVER (ORDER BY RUL.RULE_ID) AS ROW_NEXT ");
			strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM (");
			strBuff.append(") AS RULE_TEMP WHERE ROW_NEXT BETWEEN " + (offset + 1) + " AND " + (offset + batchSize));
		} else if (isIfx) {
			// Informix paging goes right after SELECT, before the first column, as SKIP offset
			// FIRST batchSize.
			strBuff.insert(strBuff.indexOf(" RUL."), " SKIP " + offset + " FIRST " + batchSize);
			strBuff.append(" ORDER BY RUL.RULE_ID");
		} else {// oracle
			strBuff.append(" ORDER BY RUL.RULE_ID");
			// Oracle applies ROWNUM after the inner ORDER BY, then filters on the captured RNUM,
			// because ROWNUM cannot be bounded from below directly.
			strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM (SELECT TEMPRUL.*, ROWNUM RNUM FROM (");
			strBuff.append(") TEMPRUL WHERE ROWNUM <= " + (offset + batchSize) + " ) WHERE RNUM >= " + (offset + 1));
		}

		return strBuff.toString();
	}

	/**
	 * getOptimizeQueryForPagination generates the optimized query for pagination
	 *
	 * @param query
	 * @param paginate
	 * @return
	 * @throws ImplementationException
	 */
	private String getOptimizeQueryForPagination(String query, PaginationBean paginate) throws ImplementationException {
		StringBuffer strBuff = new StringBuffer();
		try {
			RFIDICDataSource ds = DatasourceFactory.getConnection();
			isDB2 = ds.getDatasouceFactory().isDB2();
			strBuff.append(query);
			int start = paginate.getStart();
			String sort_order = getSortOrder(paginate.getSort_order());
			String sort_attrib = (paginate.getSort_attrib() != null) ? getSortingAttribute(paginate.getSort_attrib()) : null;

			// Databases that are not DB2 get the Oracle form; Informix is not handled here.
			if (isDB2) {
				// enclosing the tables data in one huge query
				strBuff.insert(strBuff.indexOf("SELECT"),
				        "SELECT RULE_ID, RULE_NAME, RESOURCE_ID, ALLOCATION_TYPE, ALLOCATION_STRATEGY, "
				                + "ID_TYPE, ENCODING_TYPE, RULE_TYPE, START_RANGE, END_RANGE, PRIORITY, "
				                + "IS_SYSRUL, RESOURCE_NAME FROM  ( ");
				// adding the row_next for pagination logic
				strBuff.insert(strBuff.indexOf(" FROM"),
				        ", rownumber() OVER (ORDER BY " + ((sort_attrib == null) ? "RULE_ID" : getSortSQL(sort_attrib))
				                + " " + sort_order + ") AS ROW_NEXT");
				strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM ( ");

				// Start is 1-based and count is inclusive: start 11, count 10 gives rows 11 to 20;
				// a negative count returns everything from start on.
				if (paginate.getCount() > -1) {
					strBuff.append(")) AS RULE_TEMP WHERE ROW_NEXT BETWEEN " + start + " AND "
					        + (start + paginate.getCount() - 1));
				} else {
					strBuff.append(")) AS RULE_TEMP WHERE ROW_NEXT >= " + start);
				}
			} else {// oracle
				// appending orderby clause
				strBuff.append(" ORDER BY " + ((sort_attrib == null) ? "RULE_ID" : getSortSQL(sort_attrib)) + " "
				        + sort_order);
				// enclosing the whole query to replace ROWNUM with RNUM
				strBuff.insert(strBuff.indexOf("SELECT"), "SELECT * FROM (SELECT TEMPRUL.*, ROWNUM RNUM FROM (");
				if (paginate.getCount() > -1) {
					strBuff.append(") TEMPRUL WHERE ROWNUM <= " + (start + paginate.getCount() - 1)
					        + " ) WHERE RNUM >= " + start);
				} else {
					strBuff.append(") TEMPRUL ) WHERE RNUM >= " + start);
				}
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(45186);
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		return strBuff.toString();
	}

	/**
	 * returns the SQL sort direction for the given sort order.
	 *
	 * @param sort_order
	 * @return
	 * @throws ImplementationException
	 */
	private String getSortOrder(String sort_order) throws ImplementationException {
		if (sort_order == null || "".equals(sort_order.trim())) {
			return "";
		} else if ("ASC".equalsIgnoreCase(sort_order.trim())) {
			return "ASC";
		} else if ("DESC".equalsIgnoreCase(sort_order.trim())) {
			return "DESC";
		}
		IMessage message = RFIDICMessages.getMessage(45863, sort_order);
		logger.error(message.getIdAndMessage());
		throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/**
	 * returns the proper sort attribute for rule.
	 *
	 * @param sort_attrib
	 * @return
	 * @throws ImplementationException
	 */
	private String getSortingAttribute(String sort_attrib) throws ImplementationException {
		if ("urn:ibm:ts:SerialNumberManagement:RuleName".equalsIgnoreCase(sort_attrib)) {
			return "RULE_NAME";
		} else if ("urn:ibm:ts:SerialNumberManagement:ResourceName".equalsIgnoreCase(sort_attrib)) {
			return "RESOURCE_NAME";
		} else if ("urn:ibm:ts:SerialNumberManagement:RuleType".equalsIgnoreCase(sort_attrib)) {
			return "RULE_TYPE";
		} else if ("urn:ibm:ts:SerialNumberManagement:EncodingFormat".equalsIgnoreCase(sort_attrib)) {
			return "ENCODING_TYPE";
		} else if ("urn:ibm:ts:SerialNumberManagement:AllocationType".equalsIgnoreCase(sort_attrib)) {
			return "ALLOCATION_TYPE";
		} else if ("urn:ibm:ts:SerialNumberManagement:AllocationStrategy".equalsIgnoreCase(sort_attrib)) {
			return "ALLOCATION_STRATEGY";
		} else if ("urn:ibm:ts:SerialNumberManagement:IdType".equalsIgnoreCase(sort_attrib)) {
			return "ID_TYPE";
		} else if ("urn:ibm:ts:SerialNumberManagement:Priority".equalsIgnoreCase(sort_attrib)) {
			return "PRIORITY";
		} else {
			IMessage message = RFIDICMessages.getMessage(45863, sort_attrib);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());

		}
	}

	/**
	 * putQuestionMarks function creates the string with the number of question marks
	 * corresponding to the length passed to it.
	 *
	 * @param length
	 * @return
	 */
	private String putQuestionMarks(int length) {
		String markWithComma = "?,";
		String lastMark = "?";
		String result = "";
		// Builds length placeholders, "?,?,?" for 3; a length of 0 or less still gives a single
		// "?".
		for (int i = 0; i < length - 1; i++) {
			result += markWithComma;
		}
		result += lastMark;
		return result;
	}

	private String[] convertCaseToUpper(String[] ruleNames) {
		String[] ruleUpper = new String[ruleNames.length];
		for (int i = 0; i < ruleUpper.length; i++) {
			ruleUpper[i] = ruleNames[i].toUpperCase();
		}
		return ruleUpper;
	}

	/**
	 * This method removes the rules from the Rules Cache
	 *
	 * @param ruleNames
	 */
	private void deleteRulesFromCache(String[] ruleNames) {
		RulesCache rulesCache = RulesCache.getRulesCache();
		if (rulesCache != null) {
			rulesCache.removeRules(ruleNames);
		}
	}

	/**
	 * This method shall delete the rules from database
	 *
	 * @param ruleNames
	 * @throws DeleteFailureException
	 * @throws ImplementationException
	 */
	@Override
	public void deleteRules(String[] ruleNames) throws DeleteFailureException, ImplementationException {

		// Remove duplicate rule names from the input array.
		Set set = new HashSet(Arrays.asList(convertCaseToUpper(ruleNames)));
		ruleNames = (String[]) set.toArray(new String[set.size()]);

		String ruleQuery = null;

		RFIDICDataSource source = null;
		try {
			try {
				ruleNames = convertCaseToUpper(ruleNames);
				// Check if rules are associated with poicies. If yes,
				// throw Delete failure exception, with list of policies.

				List<FailedEntityType> failedList = new ArrayList<FailedEntityType>();
				FailedEntityType[] errorDetailArray;

				source = DatasourceFactory.getConnection();

				List<String> ruleList = new ArrayList<String>(Arrays.asList(ruleNames));
				List<String> existingRules;

				PreparedStmtFactory psf = source.getPreparedStmtFactory();

				int noOfRulesToDelete = ruleNames.length;

				String rQuery = "SELECT RULE_NAME FROM SERIALID.SID_RULE WHERE RULE_NAME IN ("
				        + putQuestionMarks(noOfRulesToDelete) + " ) ";

				ParametrizedQuery stmt = psf.createPreparedStatement(rQuery);

				List<Object[]> recordList = (List<Object[]>) stmt.run(new ArrayListHandler(), ruleNames);

				existingRules = new ArrayList<String>();

				String ruleName;
				// When every name was found, all go on to the policy and id-space checks;
				// otherwise the missing names are collected with reason code "1".
				if (recordList.size() != noOfRulesToDelete) {

					Iterator<Object[]> iter = recordList.iterator();

					while (iter.hasNext()) {
						Object col[] = iter.next();
						ruleName = (String) col[0];
						existingRules.add(ruleName);

						// remove this value from the original list
						ruleList.remove(ruleName);
					}

					// failed to delete the remaining values

					for (int i = 0; i < ruleList.size(); i++) {
						FailedEntityType failedEntityType = new FailedEntityType();
						failedEntityType.setDescription(RFIDICMessages.getMessage(146050).getIdAndMessage());
						failedEntityType.setReasonCode("1");
						failedEntityType.setName(ruleList.get(i));
						failedList.add(failedEntityType);
					}

				}

				else
					existingRules = Arrays.asList(ruleNames);

				// Reason codes 2 (used by a policy) and 3 (has an id space) are collected too, so
				// one exception reports every blocking rule.
				if (existingRules.size() != 0) {

					/*
					 * Case 2: Rules are associated with a policy
					 */
					rQuery = "SELECT RUL.RULE_NAME, POL.POLICY_NAME FROM SERIALID.SID_RULE RUL, SERIALID.SID_POLICY POL, SERIALID.SID_POLICY_RULE_ASSOCIATION POLASS "
					        + "WHERE RUL.RULE_NAME IN (" + putQuestionMarks(existingRules.size()) + " ) "
					        + "AND RUL.RULE_ID = POLASS.RULE_ID AND POL.POLICY_ID = POLASS.POLICY_ID ";

					stmt = psf.createPreparedStatement(rQuery);

					recordList = (List<Object[]>) stmt.run(new ArrayListHandler(), existingRules.toArray(new String[0]));

					List<String> associatedPolicies = null;
					Map<String, List<String>> map = new HashMap<String, List<String>>();

					Iterator<Object[]> iter = recordList.iterator();
					while (iter.hasNext()) {
						Object col[] = iter.next();
						if (!map.containsKey(col[0]))
							associatedPolicies = new ArrayList<String>();
						else
							associatedPolicies = map.get(col[0]);
						associatedPolicies.add((String) col[1]);
						map.put((String) col[0], associatedPolicies);
					}

					if (recordList.size() > 0) {
						Iterator i = map.keySet().iterator();

						while (i.hasNext()) {
							ruleName = (String) i.next();
							FailedEntityType failedEntityType = new FailedEntityType();
							failedEntityType.setDescription(RFIDICMessages
							        .getMessage(146051, map.get(ruleName)).getIdAndMessage());
							failedEntityType.setName(ruleName);
							failedEntityType.setReasonCode("2");
							failedList.add(failedEntityType);
						}
					}

					// check to find if any of the rules have been used to generate TAGS
					rQuery = "SELECT DISTINCT RUL.RULE_NAME FROM SERIALID.SID_RULE RUL, SERIALID.IDSPACE IDS "
					        + "WHERE RUL.RULE_NAME IN (" + putQuestionMarks(existingRules.size()) + " ) "
					        + "AND RUL.RULE_ID = IDS.RULE_ID";

					stmt = psf.createPreparedStatement(rQuery);

					recordList = (List<Object[]>) stmt.run(new ArrayListHandler(), existingRules.toArray(new String[0]));

					iter = recordList.iterator();
					while (iter.hasNext()) {
						Object col[] = iter.next();
						ruleName = (String) col[0];
						FailedEntityType failedEntityType = new FailedEntityType();
						failedEntityType.setDescription(RFIDICMessages.getMessage(146052).getIdAndMessage());
						failedEntityType.setReasonCode("3");
						failedEntityType.setName(ruleName);
						failedList.add(failedEntityType);
					}

				}

				if (failedList.size() > 0) {
					errorDetailArray = new FailedEntityType[failedList.size()];

					for (int i = 0; i < failedList.size(); i++) {
						errorDetailArray[i] = failedList.get(i);
					}
					IMessage message = RFIDICMessages.getMessage(46049);
					logger.error(message.getIdAndMessage());

					throw new DeleteFailureException(message.getIdAndMessage(), message.getDescription(),
					        message.getSuggestion(), errorDetailArray);
				}

				ruleQuery = "DELETE FROM SERIALID.SID_RULE WHERE RULE_NAME IN ( " + putQuestionMarks(noOfRulesToDelete)
				        + " ) ";

				ruleNames = convertCaseToUpper(ruleNames);

				stmt = psf.createPreparedStatement(ruleQuery);

				stmt.update(ruleNames);
				if (logger.isDebugEnabled()) {
					logger.debug(RFIDICMessages.getMessage(21396149, new Integer(ruleNames.length).toString())
					        .getIdAndMessage());
				}

				// deleteRulesFromCache method need not be called if we throw an exception
				deleteRulesFromCache(ruleNames);

				source.commit();

			} catch (DatabaseException e) {
				e.printStackTrace();
				IMessage message = RFIDICMessages.getMessage(46031);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}
		} catch (Throwable e) {
			{
				// The connection is closed on any failure, then the original throwable is
				// rethrown.
				try {
					if (source != null)
						source.close();
				} catch (DatabaseException e1) {
					e1.printStackTrace();
					IMessage message = RFIDICMessages.getMessage(46031);
					logger.error(message.getIdAndMessage());
					throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
					        message.getSuggestion());
				}
			}
			throw e;
		}
		try {
			source.close();
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46031);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}

	}

	/**
	 * Updates the rule with the given name using the attributes set in
	 * updatedRule.
	 */
	@Override
	public void updateRule(String ruleName, Rule updatedRule)
	        throws RuleValidationException, RuleNotFoundException, ImplementationException {
		Rule original_rule = getRuleWithoutCaching(ruleName);

		if (original_rule == null) {
			IMessage message = RFIDICMessages.getMessage(46017, ruleName);
			logger.error(message.getIdAndMessage());
			throw new RuleNotFoundException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		try {
			RFIDICDataSource ds = DatasourceFactory.getConnection();
			Rule resultant_rule = new Rule();

			boolean isUpdated = false;

			// set priority, rulename, allocation type, allocation strategy, encoding type,
			// start id, end id, resource name and ID type

			/*
			 * new_ruleName: The new rule name as passed to the API. allocationType: The new
			 * allocation type as passed to the API. allocationStrategy: The new allocation
			 * strategy as passed to the API. encoding_type: The new encoding type as passed
			 * to the API. priority: The new priority as passed to the API. startId: The new
			 * start id as passed to the API. endId: The new end id as passed to the API.
			 * resource_id: The new resource id as passed to the API. idType: The new id type as
			 * passed to the API.
			 */
			String new_ruleName = (updatedRule.getRule_name() != null) ? updatedRule.getRule_name()
			        : original_rule.getRule_name();

			resultant_rule.setRule_name(new_ruleName.toUpperCase());

			int allocationType = (updatedRule.getAllocation_type() != -1) ? updatedRule.getAllocation_type()
			        : original_rule.getAllocation_type();

			resultant_rule.setAllocation_type(allocationType);

			int allocationStrategy = (updatedRule.getAllocation_strategy() != -1) ? updatedRule.getAllocation_strategy()
			        : original_rule.getAllocation_strategy();

			resultant_rule.setAllocation_strategy(allocationStrategy);

			String encoding_type = (updatedRule.getEncoding_type() != null) ? updatedRule.getEncoding_type()
			        : original_rule.getEncoding_type();

			resultant_rule.setEncoding_type(encoding_type);

			int priority = (updatedRule.getPriority() != -1) ? updatedRule.getPriority() : original_rule.getPriority();

			resultant_rule.setPriority(priority);

			String startId = (updatedRule.getStart_id() != null) ? updatedRule.getStart_id() : original_rule.getStart_id();

			resultant_rule.setStart_id(startId);

			String endId = (updatedRule.getEnd_id() != null) ? updatedRule.getEnd_id() : original_rule.getEnd_id();

			resultant_rule.setEnd_id(endId);

			int resource_id = (updatedRule.getResource_id() != -1) ? updatedRule.getResource_id()
			        : original_rule.getResource_id();

			resultant_rule.setResource_id(resource_id);

			int idType = (updatedRule.getIdtype() != -1) ? updatedRule.getIdtype() : original_rule.getIdtype();

			resultant_rule.setIdtype(idType);

			resultant_rule.setRule_id(original_rule.getRule_id());

			resultant_rule.setRule_type(original_rule.getRule_type());

			resultant_rule.setSysWideRule(original_rule.isSysWideRule());

			IRulesValidator validator = RuleValidatorFactory.getRuleValidatorFactory()
			        .getRuleValidator(resultant_rule.getEncoding_type());

			// A rename must not collide with an existing rule; getRuleWithoutCaching signals a
			// free name by throwing RuleNotFoundException.
			if (!ruleName.equalsIgnoreCase(new_ruleName)) {
				try {
					if (getRuleWithoutCaching(new_ruleName) != null) {
						IMessage message = RFIDICMessages.getMessage(46003, new_ruleName);
						logger.error(message.getIdAndMessage());
						throw new RuleValidationException(message.getIdAndMessage(), message.getDescription(),
						        message.getSuggestion());

					}
				} catch (RuleNotFoundException rnfe) {
					// This means rule with the new name doesnt exists.
				}
				isUpdated = true; // Set the isUpdated flag true
			}

			// check if start Id or allocationstrategy or allocationtype or
			// resoruceid or idtype or encodingtype has changed?
			if (original_rule.getAllocation_type() != allocationType
			        || original_rule.getAllocation_strategy() != allocationStrategy
			        || original_rule.getResource_id() != resource_id
			        || !original_rule.getEncoding_type().equalsIgnoreCase(encoding_type)
			        || original_rule.getIdtype() != idType || !original_rule.getStart_id().equals(startId)) {
				// validate the original_rule and updatedRule
				validateRuleUpdate(original_rule, updatedRule);

				// check if idspace already exists
				if (checkIdSpaceExistence(original_rule.getRule_id())) {
					IMessage message = RFIDICMessages.getMessage(46053, original_rule.getRule_name());
					throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
					        message.getSuggestion());
				}
				// set the isUpdated to true;
				isUpdated = true;
			}

			if (original_rule.isSysWideRule() && updatedRule.getEnd_id() != null
			        && !original_rule.getEnd_id().equals(updatedRule.getEnd_id())) {
				IMessage message = RFIDICMessages.getMessage(46055, original_rule.getRule_name());
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
				        message.getSuggestion());
			}

			// black list rule
			if (1 == original_rule.getRule_type() && ((updatedRule.getEnd_id() != null &&
					!original_rule.getEnd_id().equals(updatedRule.getEnd_id())) ||
			 		updatedRule.getPriority() > -1)) {

				IMessage message = RFIDICMessages.getMessage(46054, original_rule.getRule_name());
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
						message.getSuggestion());
			}

			// exception rule
			if (2 == original_rule.getRule_type() && updatedRule.getPriority() > -1) {
				IMessage message = RFIDICMessages.getMessage(46030);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
						message.getSuggestion());
			}


			List<Rule> rulesList = getSimilarRulesForEncodingFormat(resultant_rule.getResource_id(), null, -1, -1, -1, true,
			        original_rule.getRule_name());

			validator.validate(resultant_rule, true);

			validator.isNoOverlapFound(resultant_rule, rulesList);

			if (updatedRule.getEnd_id() != null || updatedRule.getPriority() > 0) {
				Rule tempRule;
				try {
					tempRule = (Rule) resultant_rule.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					IMessage message = RFIDICMessages.getMessage(46046);
					logger.error(message.getIdAndMessage());
					throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
					        message.getSuggestion());
				}

				// The end id and priority are reset to their stored values so testEndIdAndPriority
				// compares old against requested values.
				tempRule.setEnd_id(original_rule.getEnd_id());
				tempRule.setPriority(original_rule.getPriority());
				testEndIdAndPriority(tempRule, updatedRule.getEnd_id(), updatedRule.getPriority(), rulesList);
				isUpdated = true;
			}

			if (isUpdated) {
				updateRule(resultant_rule);
				ds.commit();

				// The old name is evicted before the updated rule is cached, so a rename does not
				// leave a stale entry.
				deleteRulesFromCache(new String[] { ruleName });

				RulesCache.getRulesCache().addRuleForResource(resultant_rule);

			}

		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46025);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}

	}

	/**
	 * This method checks if an IdSpace already exists for the rule.
	 *
	 * @param rule_id
	 * @throws ImplementationException
	 */
	private boolean checkIdSpaceExistence(int rule_id) throws ImplementationException {

		try {
			String sql = "SELECT COUNT(*) FROM SERIALID.IDSPACE WHERE RULE_ID = ?";
			RFIDICDataSource ds = DatasourceFactory.getConnection(); // get the
			// Connection
			PreparedStmtFactory psf = ds.getPreparedStmtFactory();
			ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

			if (logger.isDebugEnabled()) {
				logger.debug(RFIDICMessages.getMessage(21396085, pstmt.getSQL()).getIdAndMessage());
			}

			List<Object[]> recordList = (List) pstmt.run(new ArrayListHandler(), new Object[] { new Integer(rule_id) });

			Iterator<Object[]> recIterator = recordList.iterator();
			// COUNT(*) returns a single row
			Object[] cols = recIterator.next();

			if (DBUtil.toInt(cols[0]) > 0) {
				return true;
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46025);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		return false;
	}

	/**
	 * testEndIdAndPriority validates the new end id and the new priority
	 *
	 * @param rule : the rule with its current end id and priority
	 * @param end_id : the new end id
	 * @param priority : the new priority
	 * @param rulesList : the rules to check the new values against
	 * @throws RuleValidationException
	 * @throws RuleNotFoundException
	 * @throws ImplementationException
	 * @throws DatabaseException
	 */
	private void testEndIdAndPriority(Rule rule, String end_id, int priority, List<Rule> rulesList)
	        throws RuleValidationException, RuleNotFoundException, ImplementationException, DatabaseException {

		boolean endIdUpdated = false;
		boolean priorityUpdated = false;

		try {
			IRulesValidator validator = RuleValidatorFactory.getRuleValidatorFactory()
			        .getRuleValidator(rule.getEncoding_type());
			Rule tempRule = (Rule) rule.clone();

			// The new end id is validated on a copy, then the old end is restored so
			// isUpdateAllowed can compare old against new.
			if (end_id != null && !"".equals(end_id.trim())) {
				tempRule.setEnd_id(end_id);
				validator.validate(tempRule, true);
				tempRule.setEnd_id(rule.getEnd_id());
				isUpdateAllowed(end_id, tempRule, rulesList);
				endIdUpdated = true;
			}
			if (priority > 0) {
				tempRule.setPriority(priority);
				validator.checkExistingPriorities(tempRule, rulesList);
				priorityUpdated = true;
			}

			// At least one of end id or priority must change; a null or blank end id and a
			// non-positive priority together are rejected.
			if (!endIdUpdated && !priorityUpdated) {
				// either endid or priority must be set. throws exception here
				IMessage message = RFIDICMessages.getMessage(46043);
				logger.error(message.getIdAndMessage());
				throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
			}

		} catch (InvalidRangeException ire) {
			ire.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46025);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		} catch (ParseException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46008);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		} catch (DuplicateRuleNameException e) {
			e.printStackTrace();
			throw e;
		} catch (OutOfBoundsException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46025);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			IMessage message = RFIDICMessages.getMessage(46046);
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
	}

	/**
	 * @param original_rule
	 * @param updatedRule
	 * @throws ImplementationException
	 */
	private void validateRuleUpdate(Rule original_rule, Rule updatedRule) throws ImplementationException {

		// Blacklist rules cannot be modified
		if (1 == original_rule.getRule_type()) {

			IMessage message = RFIDICMessages.getMessage(46054, original_rule.getRule_name());
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		// check if the rule is system generated
		if (original_rule.isSysWideRule()) {
			IMessage message = RFIDICMessages.getMessage(46055, original_rule.getRule_name());
			logger.error(message.getIdAndMessage());
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}

	}

	/**
	 * The method will update the rule in the database.
	 *
	 * @param rule
	 * @throws DatabaseException
	 */
	private void updateRule(Rule rule) throws DatabaseException {
		String sql = "UPDATE SERIALID.SID_RULE SET "
		        + "(RULE_NAME, RESOURCE_ID, ALLOCATION_TYPE, ALLOCATION_STRATEGY, ID_TYPE, "
		        + "ENCODING_TYPE, START_RANGE, END_RANGE, PRIORITY) = (?,?,?,?,?,?,?,?,?) " + "WHERE RULE_ID = ?";

		RFIDICDataSource ds = DatasourceFactory.getConnection();
		PreparedStmtFactory psf = ds.getPreparedStmtFactory();
		ParametrizedQuery pstmt = psf.createPreparedStatement(sql);

		if (logger.isDebugEnabled()) {
			logger.debug(RFIDICMessages.getMessage(21396085, pstmt.getSQL()).getIdAndMessage());
		}

		Object[] params = new Object[10];
		params[0] = rule.getRule_name().toUpperCase();
		params[1] = new Integer(rule.getResource_id());
		params[2] = new Integer(rule.getAllocation_type());
		params[3] = new Integer(rule.getAllocation_strategy());
		params[4] = new Integer(rule.getIdtype());
		params[5] = rule.getEncoding_type();
		params[6] = rule.getStart_id();
		params[7] = rule.getEnd_id();
		params[8] = rule.getPriority();
		params[9] = rule.getRule_id();

		pstmt.update(params);

	}

	/**
	 *
	 * This method constructs the CASE statement to be used in the order by clause to
	 * properly sort rule_type and id_type and returns the case statement to be used
	 * in the query.
	 *
	 * @param sort_attrib
	 * @return
	 */
	private String getSortSQL(String sort_attrib) {
		if ("RULE_TYPE".equals(sort_attrib)) {

			// Orders rule types as normal, exception, blacklist instead of by their stored
			// numbers.
			return "CASE RULE_TYPE WHEN 0 THEN 0 WHEN 1 THEN 2 WHEN 2 THEN 1 END";

		} else if ("ID_TYPE".equals(sort_attrib)) {
			// Sorts id type 0 after types 1, 2 and 3.
			return "CASE ID_TYPE WHEN 0 THEN 3 WHEN 1 THEN 0 " + "WHEN 2 THEN 1 WHEN 3 THEN 2 END";
		}

		return sort_attrib.toUpperCase();
	}

}
