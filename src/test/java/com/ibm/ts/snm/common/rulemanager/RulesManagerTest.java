/*
 * Tests RulesManager against the test database: creating, reading, paging, updating,
 * re-prioritising and deleting rules, with checks on both the stored SID_RULE rows and what
 * getRule returns. Its static helpers are shared: they create an SSCC-96 resource, build a rule,
 * store rules in one call, make a tag request as a caller would, run a query as rows, and assert
 * that a call throws one exact exception class. Each test resets the database and creates the
 * "shipping" resource first, and the expected ids and priorities depend on that.
 */
package com.ibm.ts.snm.common.rulemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.junit.Before;
import org.junit.Test;

import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateRuleNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedEntityType;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.PaginationBean;
import com.ibm.ts.snm.common.model.PolicyBean;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.model.TagManager;
import com.ibm.ts.snm.common.policymanager.PolicyManager;
import com.ibm.ts.snm.common.tagfamily.TagRequest;

/** Rules through RulesManager on H2; the helpers are shared with the blacklist and policy tests. */
public class RulesManagerTest {

	/**
	 * Encoding used for every resource, rule, tag request and tag family in these tests.
	 */
	public static final String SSCC = "SSCC-96";

	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own
	 * RulesManager.
	 */
	private final RulesManager rules = new RulesManager();

	private int resourceId;

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		resourceId = createResource("567568.1", "shipping");
	}

	/** Creates an SSCC-96 resource and returns its id. */
	public static int createResource(String identifier, String name) throws Exception {
		IResource resource = family().getResource(identifier, SSCC);
		resource.setResourceName(name);
		new ResourceManager().createResource(resource);
		// Reads the resource back by identifier to return the id its stored row received.
		return new ResourceManager().getResource(identifier, SSCC).getResourceID();
	}

	public static ITagFamily family() throws Exception {
		return TagFamilyFactory.getInstance().getTagFamily(SSCC);
	}

	/** A numeric SSCC-96 rule; ruleType 0 normal, 1 blacklist, 2 exception; allocationType 0 random, 1 sequential. */
	public static Rule rule(int resourceId, String name, int ruleType, int allocationType, String start, String end) {
		// Only the given fields vary; id type 0 and allocation strategy 1 are the same for every
		// rule built here.
		Rule rule = new Rule();
		rule.setRule_name(name);
		rule.setResource_id(resourceId);
		rule.setEncoding_type(SSCC);
		rule.setRule_type(ruleType);
		rule.setIdtype(0);
		rule.setAllocation_type(allocationType);
		rule.setAllocation_strategy(1);
		rule.setStart_id(start);
		rule.setEnd_id(end);
		return rule;
	}

	public static void create(Rule... rules) throws Exception {
		// All given rules go to a single createRule call, as one modifiable list.
		new RulesManager().createRule(new ArrayList<Rule>(Arrays.asList(rules)));
	}

	/** A tag request of the rule on the resource (default "shipping") as a caller makes it; returns the request id. */
	public static long createTags(String ruleName, int quantity) throws Exception {
		return createTags("shipping", ruleName, quantity);
	}

	public static long createTags(String resourceName, String ruleName, int quantity) throws Exception {
		TagRequest request = new TagRequest();
		request.setEncodingFormat(SSCC);
		request.setResourceName(resourceName);
		request.setRuleName(ruleName);
		request.setAllocationType(1);
		request.setIdType(0);
		request.setFilterValue("1");
		request.setQuantity(quantity);
		request.setRequestSource("test");
		// Returns the id of the stored tag request, which DBUtil.getRequest, confirmTags and
		// unconfirmTags take.
		return new TagManager(family()).createTags(request, null);
	}

	public static List<Object[]> rows(String sql, Object... params) throws Exception {
		// A null parameter array is passed when there are no parameters; ArrayListHandler returns
		// each row as an Object[] in column order.
		return (List<Object[]>) DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(sql)
				.run(new ArrayListHandler(), params.length == 0 ? null : params);
	}

	/** The rule as stored: name, resource, allocation type, rule type, start, end, priority, system wide. */
	private String stored(String name) throws Exception {
		// get(0) throws when no rule has that name, so callers must pass the stored (upper-case)
		// name.
		return Arrays.toString(rows("SELECT RULE_NAME, RESOURCE_ID, ALLOCATION_TYPE, RULE_TYPE, START_RANGE, END_RANGE, PRIORITY,"
				+ " IS_SYSRUL FROM SERIALID.SID_RULE WHERE RULE_NAME = ?", name).get(0));
	}

	private String cached(String name) throws Exception {
		// Goes through RulesManager and not SQL, so it shows what getRule returns, for example
		// "SEQ 0-999 p1".
		Rule rule = rules.getRule(name);
		return rule.getRule_name() + " " + rule.getStart_id() + "-" + rule.getEnd_id() + " p" + rule.getPriority();
	}

	/**
	 * A Runnable that may throw checked exceptions, so lambdas can call RulesManager methods
	 * directly.
	 */
	public interface Call {
		void run() throws Exception;
	}

	/** Runs the call and checks that it throws exactly the expected exception, which it returns. */
	public static Exception refuses(Class<? extends Exception> expected, Call call) {
		try {
			call.run();
		} catch (Exception e) {
			// Compares exact classes, so a subclass of the expected exception fails; e.toString()
			// becomes the failure message.
			assertEquals(e.toString(), expected, e.getClass());
			return e;
		}
		// Reached only when the call returned normally; fail throws AssertionError, so the return
		// below never runs.
		fail("expected " + expected.getSimpleName());
		return null;
	}

	@Test
	public void createsRulesOfEachType() throws Exception {
		Rule systemWide = rule(-1, "sys", 0, 1, "90000", "99999");
		systemWide.setSysWideRule(true);
		Rule priority7 = rule(resourceId, "P7", 0, 1, "20000", "29999");
		priority7.setPriority(7);
		// One createRule call with rules of every rule type, a system-wide rule, and a rule with a
		// preset priority of 7.
		create(rule(resourceId, "Seq", 0, 1, "0", "999"), rule(resourceId, "SEQ2", 0, 1, "1000", "1999"),
				rule(resourceId, "RND", 0, 0, "2000", "2999"), rule(resourceId, "EXC", 2, 1, "3000", "3999"),
				systemWide, rule(resourceId, "BL", 1, 1, "5", "6"), priority7);
		// SEQ3 gets priority 8 because P7 already holds 7 in the same sequential group.
		create(rule(resourceId, "SEQ3", 0, 1, "4000", "4999"));
		int star = new ResourceManager().getResource("*.*", SSCC).getResourceID();
		// next free priority per group (resource, allocation type, id type, encoding, rule type)
		assertEquals("[SEQ, " + resourceId + ", 1, 0, 0, 999, 1, N]", stored("SEQ"));
		assertEquals("[SEQ2, " + resourceId + ", 1, 0, 1000, 1999, 2, N]", stored("SEQ2"));
		assertEquals("[RND, " + resourceId + ", 0, 0, 2000, 2999, 1, N]", stored("RND"));
		assertEquals("[SEQ3, " + resourceId + ", 1, 0, 4000, 4999, 8, N]", stored("SEQ3"));
		// exception and blacklist rules have no allocation type or priority
		assertEquals("[EXC, " + resourceId + ", null, 2, 3000, 3999, null, N]", stored("EXC"));
		assertEquals("[BL, " + resourceId + ", null, 1, 5, 6, null, N]", stored("BL"));
		// The system-wide rule is stored under the "*.*" resource with IS_SYSRUL "Y", not under
		// the -1 it was built with.
		assertEquals("[SYS, " + star + ", 1, 0, 90000, 99999, 1, Y]", stored("SYS"));
		// After the reset, getRule must reload the rule from the database, so isSysWideRule is
		// checked against the stored row.
		RulesCache.getRulesCache().reset();
		assertTrue(rules.getRule("sys").isSysWideRule());
	}

	@Test
	public void createRefusesBadRules() throws Exception {
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"));
		// Refused in turn: a blank name, a start above the end, an end too large, and an overlap
		// of 999..1500 with SEQ's 0..999.
		refuses(RuleValidationException.class, () -> create(rule(resourceId, " ", 0, 1, "0", "9")));
		refuses(RuleValidationException.class, () -> create(rule(resourceId, "R", 0, 1, "20", "10")));
		refuses(RuleValidationException.class, () -> create(rule(resourceId, "R", 0, 1, "1000", "1999999999999")));
		refuses(RuleValidationException.class, () -> create(rule(resourceId, "R", 0, 1, "999", "1500")));
		Rule clash = rule(resourceId, "R", 0, 1, "1000", "1999");
		clash.setPriority(1);
		refuses(RuleValidationException.class, () -> create(clash));
		// Name checks ignore case, so "seq" clashes with SEQ.
		refuses(DuplicateRuleNameException.class, () -> create(rule(resourceId, "seq", 0, 1, "5000", "5999")));
		// a system-wide rule is checked against the rules of every resource
		Rule systemWide = rule(-1, "SYS", 0, 1, "500", "600");
		systemWide.setSysWideRule(true);
		refuses(RuleValidationException.class, () -> create(systemWide));
		// Only SEQ is stored; none of the refused rules left a row.
		assertEquals(1, rows("SELECT * FROM SERIALID.SID_RULE").size());
	}

	@Test
	public void getsRulesByNameIdExampleAndResource() throws Exception {
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"), rule(resourceId, "SEQ2", 0, 1, "1000", "1999"),
				rule(resourceId, "RND", 0, 0, "2000", "2999"), rule(resourceId, "BL", 1, 1, "5", "6"));
		RulesCache.getRulesCache().reset();
		Rule seq = rules.getRule("seq");
		assertEquals("SEQ 0-999", seq.getRule_name() + " " + seq.getStart_id() + "-" + seq.getEnd_id());
		assertEquals("SEQ", rules.getRule(seq.getRule_id()).getRule_name());
		Rule example = new Rule();
		example.setRule_name("s*");
		Rule blacklists = new Rule();
		blacklists.setRule_type(1);
		PaginationBean page = new PaginationBean();
		page.setStart(1);
		page.setCount(2);
		page.setSort_attrib("urn:ibm:ts:SerialNumberManagement:RuleName");
		page.setSort_order("desc");
		// The examples are combined: "s*" matches SEQ and SEQ2, and rule type 1 matches BL. Sorted
		// descending that is SEQ2, SEQ, BL, so start 1 with count 2 gives the first two.
		assertEquals("[SEQ2, SEQ]", "" + names(rules.getRules(new Rule[] { example, blacklists }, page)));
		page.setStart(2);
		page.setCount(-1);
		page.setSort_order("asc");
		// Ascending gives BL, SEQ, SEQ2; start 2 with count -1 returns from the second entry to
		// the end.
		assertEquals("[SEQ, SEQ2]", "" + names(rules.getRules(new Rule[] { example, blacklists }, page)));
		assertEquals("[BL, RND, SEQ, SEQ2]", new TreeSet<String>(names(rules.getAllRules(
				new ResourceManager().getResource("567568.1", SSCC)))).toString());
		refuses(RuleNotFoundException.class, () -> rules.getRule("NONE"));
		// A null name is refused as invalid, while an unknown name or id is reported as not found.
		refuses(RuleValidationException.class, () -> rules.getRule((String) null));
		refuses(RuleNotFoundException.class, () -> rules.getRule(4711));
		example.setRule_name("X*");
		refuses(RuleNotFoundException.class, () -> rules.getAllRules(new Rule[] { example }));
		page.setSort_attrib("urn:other");
		// A sort attribute other than the rule-name one is refused.
		refuses(ImplementationException.class, () -> rules.getRules(new Rule[] { blacklists }, page));
	}

	private static List<String> names(List<Rule> list) {
		List<String> names = new ArrayList<String>();
		for (Rule rule : list) {
			names.add(rule.getRule_name());
		}
		return names;
	}

	@Test
	public void updatesEndIdAndPriority() throws Exception {
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"));
		createTags("SEQ", 10);
		// Priority 0 leaves the priority unchanged, and the lookup name ignores case.
		rules.updateRule("Seq", "1999", 0);
		assertEquals("SEQ 0-1999 p1", cached("SEQ"));
		// A null or blank end id leaves the end unchanged while the priority still changes.
		rules.updateRule("SEQ", null, 5);
		assertEquals("SEQ 0-1999 p5", cached("SEQ"));
		rules.updateRule("SEQ", " ", 6);
		assertEquals("SEQ 0-1999 p6", cached("SEQ"));
		assertEquals("[SEQ, " + resourceId + ", 1, 0, 0, 1999, 6, N]", stored("SEQ"));
		// shrinking past the end of the ID space leaves it as it is; shrinking inside it shrinks it
		rules.updateRule("SEQ", "1500", 0);
		// The ID space (0..999, with 10 handed out) ends before 1500, so it keeps 1000 numbers and
		// 990 available.
		assertEquals("[1000, 990]", Arrays.toString(rows("SELECT QUANTITY, AVAILABLE FROM SERIALID.IDSPACE").get(0)));
		rules.updateRule("SEQ", "500", 0);
		// Shrinking to 500 cuts it to 0..500: 501 numbers, with 501 - 10 = 491 available.
		assertEquals("[501, 491]", Arrays.toString(rows("SELECT QUANTITY, AVAILABLE FROM SERIALID.IDSPACE").get(0)));
		assertEquals("SEQ 0-500 p6", cached("SEQ"));
	}

	@Test
	public void updateOfEndIdAndPriorityRefused() throws Exception {
		Rule systemWide = rule(-1, "SYS", 0, 1, "90000", "99999");
		systemWide.setSysWideRule(true);
		create(rule(resourceId, "SEQ1", 0, 1, "0", "999"), rule(resourceId, "SEQX1", 0, 1, "2000", "2999"),
				rule(resourceId, "EXC", 2, 1, "5000", "5999"), rule(resourceId, "BL", 1, 1, "5", "6"), systemWide);
		createTags("SEQ1", 10);
		// In turn: an end of 8 falls inside the handed-out 0..9, 2500 overlaps SEQX1, and priority
		// 2 is already SEQX1's.
		refuses(ImplementationException.class, () -> rules.updateRule("SEQ1", "8", 0));
		refuses(RuleValidationException.class, () -> rules.updateRule("SEQ1", "2500", 0));
		refuses(RuleValidationException.class, () -> rules.updateRule("SEQ1", null, 2));
		// An empty end id is refused with ImplementationException, unlike null or " " in the test
		// above.
		refuses(ImplementationException.class, () -> rules.updateRule("SEQ1", "", 0));
		// End and priority updates are refused for the blacklist, the system-wide rule and the
		// exception rule.
		refuses(ImplementationException.class, () -> rules.updateRule("BL", "7", 0));
		refuses(ImplementationException.class, () -> rules.updateRule("SYS", "99998", 0));
		refuses(ImplementationException.class, () -> rules.updateRule("EXC", null, 3));
		refuses(RuleNotFoundException.class, () -> rules.updateRule("NONE", "9", 0));
		// The stored row and the cached rule are both unchanged after the refusals.
		assertEquals("[SEQ1, " + resourceId + ", 1, 0, 0, 999, 1, N]", stored("SEQ1"));
		assertEquals("SEQ1 0-999 p1", cached("SEQ1"));
	}

	@Test
	public void updatesAttributesAndRenames() throws Exception {
		create(rule(resourceId, "Seq", 0, 1, "0", "999"), rule(resourceId, "USED", 0, 1, "1000", "1999"),
				rule(resourceId, "BL", 1, 1, "5", "6"));
		// Loads the rule into the cache first, so cached("renamed") shows whether the rename
		// updated the cache.
		rules.getRule("seq");
		Rule change = new Rule();
		change.setRule_name("Renamed");
		change.setStart_id("10");
		change.setAllocation_type(0);
		// Only the fields set on change are applied: name, start id and allocation type. The end
		// (999) and priority (1) stay as they were.
		rules.updateRule("seq", change);
		assertEquals("[RENAMED, " + resourceId + ", 0, 0, 10, 999, 1, N]", stored("RENAMED"));
		assertEquals("RENAMED 10-999 p1", cached("renamed"));
		refuses(RuleNotFoundException.class, () -> rules.getRule("SEQ"));
		// refused: a taken name, a rule with an ID space, a blacklist
		change.setRule_name("used");
		// The message code tells which validation failed.
		assertTrue(refuses(RuleValidationException.class, () -> rules.updateRule("RENAMED", change)).getMessage()
				.startsWith("46003"));
		// The tag request gives USED an ID space, after which its start id can no longer change.
		createTags("USED", 1);
		Rule start = new Rule();
		start.setStart_id("1001");
		refuses(ImplementationException.class, () -> rules.updateRule("USED", start));
		refuses(ImplementationException.class, () -> rules.updateRule("BL", start));
		assertEquals("[USED, " + resourceId + ", 1, 0, 1000, 1999, 2, N]", stored("USED"));
	}

	@Test
	public void readsAndSetsPriorities() throws Exception {
		create(rule(resourceId, "A", 0, 1, "0", "99"), rule(resourceId, "B", 0, 1, "100", "199"),
				rule(resourceId, "C", 0, 1, "200", "299"), rule(resourceId, "R", 0, 0, "300", "399"));
		Map<String, Integer> expected = new TreeMap<String, Integer>();
		expected.put("A", 1);
		expected.put("B", 2);
		expected.put("C", 3);
		// A, B and C form one priority group; R, the random rule, does not appear in it.
		assertEquals(expected, new TreeMap<String, Integer>(rules.getRulePriorities(resourceId, SSCC, 1, 0, 0)));
		Map<String, Integer> swap = new HashMap<String, Integer>();
		swap.put("A", 2);
		swap.put("B", 1);
		// Swapping A and B in one call succeeds because the resulting priorities stay distinct.
		rules.setRulePriorities(swap);
		expected.putAll(swap);
		assertEquals(expected, new TreeMap<String, Integer>(rules.getRulePriorities(resourceId, SSCC, 1, 0, 0)));
		assertEquals(1, rules.getRule("B").getPriority());
		swap.put("B", 2);
		// Refused in turn: B = 2 alongside A = 2, A moved onto C's 3, R outside the requested
		// group, and a group argument of -1.
		refuses(ImplementationException.class, () -> rules.setRulePriorities(swap));
		refuses(ImplementationException.class, () -> rules.setRulePriorities(Map.of("A", 3)));
		refuses(ImplementationException.class, () -> rules.setRulePriorities(resourceId, SSCC, 1, 0, 0, Map.of("R", 9)));
		refuses(ImplementationException.class, () -> rules.getRulePriorities(resourceId, SSCC, -1, 0, 1));
		// The refused calls left the priorities of the swap in place.
		assertEquals(expected, new TreeMap<String, Integer>(rules.getRulePriorities(resourceId, SSCC, 1, 0, 0)));
	}

	@Test
	public void deletesRulesOrGivesReasons() throws Exception {
		create(rule(resourceId, "USED", 0, 1, "0", "99"), rule(resourceId, "INPOLICY", 0, 1, "100", "199"),
				rule(resourceId, "FREE", 0, 1, "200", "299"));
		// USED is in use through a tag request and INPOLICY through a policy; FREE is in neither.
		createTags("USED", 1);
		PolicyBean policy = new PolicyBean();
		policy.setPolicyName("P");
		policy.setGroupName("g");
		policy.setRuleNames(new String[] { "INPOLICY" });
		PolicyManager.getPolicyManager().createPolicy(policy);
		// Commits the policy so the delete below sees it.
		DatasourceFactory.getConnection().commit();
		Map<String, String> reasons = new TreeMap<String, String>();
		for (FailedEntityType failed : ((DeleteFailureException) refuses(DeleteFailureException.class,
				() -> rules.deleteRules(new String[] { "free", "none", "used", "inpolicy" }))).getFailedEntities()) {
			reasons.put(failed.getName(), failed.getReasonCode());
		}
		// Each refused name carries its reason code: NONE does not exist, INPOLICY belongs to a
		// policy, USED has been used.
		assertEquals("{INPOLICY=2, NONE=1, USED=3}", reasons.toString());
		// No rule was deleted, not even FREE, because the call as a whole was refused.
		assertEquals(3, rows("SELECT * FROM SERIALID.SID_RULE").size());
		// Puts FREE in the cache, so the later getRule shows whether the delete also removed it
		// from there.
		rules.getRule("free");
		// The same name twice in different cases deletes the one rule without error.
		rules.deleteRules(new String[] { "free", "FREE" });
		assertEquals(2, rows("SELECT * FROM SERIALID.SID_RULE").size());
		refuses(RuleNotFoundException.class, () -> rules.getRule("FREE"));
	}
}
