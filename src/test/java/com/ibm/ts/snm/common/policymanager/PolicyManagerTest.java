/*
 * Tests PolicyManager on the test database with security off, unless a test calls securityOn.
 * Security is off because the registry property is cleared, and securityOn writes a temporary
 * registry file instead. Each test starts with resource shipping and four rules: R1 to R3 over
 * 0..299 and the blacklist BL over 5..6. The resource, rule and row helpers come from
 * RulesManagerTest. Tests commit the shared connection to keep changes and close it to drop a
 * refused one.
 */
package com.ibm.ts.snm.common.policymanager;

import static com.ibm.ts.snm.common.rulemanager.RulesManagerTest.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedEntityType;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicatePolicyNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedPolicyType;
import com.ibm.ts.snm.common.jaxrpc.exception.GroupNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImportPolicyFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.PolicyNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.PolicyValidationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.filters.PolicyFilter;
import com.ibm.ts.snm.common.managers.IPolicyManager;
import com.ibm.ts.snm.common.model.PaginationBean;
import com.ibm.ts.snm.common.model.PolicyBean;

/** Policies through PolicyManager on H2, with security off and on; the caller commits. */
public class PolicyManagerTest {

	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One manager serves every test; anything that persists between calls lives in the database.
	 */
	private final IPolicyManager policies = PolicyManager.getPolicyManager();

	private String registry;

	@Before
	public void setUp() throws Exception {
		// The value is saved before clearing so restoreSecurity can put it back; clearing it
		// leaves security off for tests that never call securityOn.
		registry = System.getProperty(ContextHelper.REGISTRY_PROPERTY);
		System.clearProperty(ContextHelper.REGISTRY_PROPERTY);
		TestDatabase.reset();
		int resourceId = createResource("567568.1", "shipping");
		// BL is the rule that createsPolicyOrRefuses shows cannot join a policy.
		create(rule(resourceId, "R1", 0, 1, "0", "99"), rule(resourceId, "R2", 0, 1, "100", "199"),
				rule(resourceId, "R3", 0, 1, "200", "299"), rule(resourceId, "BL", 1, 0, "5", "6"));
	}

	@After
	public void restoreSecurity() {
		if (registry == null) {
			System.clearProperty(ContextHelper.REGISTRY_PROPERTY);
		} else {
			System.setProperty(ContextHelper.REGISTRY_PROPERTY, registry);
		}
	}

	private void securityOn() throws Exception {
		File file = folder.newFile("registry.properties");
		// alice is in g1 and g2 and bob in g3; no user has the group nogroup.
		Files.write(file.toPath(), Arrays.asList("alice=secret:g1,g2", "bob=secret:g3"));
		System.setProperty(ContextHelper.REGISTRY_PROPERTY, file.getPath());
	}

	private static PolicyBean policy(String name, String group, String... rules) {
		PolicyBean policy = new PolicyBean();
		policy.setPolicyName(name);
		policy.setGroupName(group);
		// With no rule names, the bean gets null rather than an empty array.
		policy.setRuleNames(rules.length == 0 ? null : rules);
		return policy;
	}

	private void createPolicies(PolicyBean... beans) throws Exception {
		for (PolicyBean bean : beans) {
			policies.createPolicy(bean);
		}
		// A single commit keeps every policy created in the loop.
		DatasourceFactory.getConnection().commit();
	}

	/** The policies in name order. */
	private static String describe(PolicyBean... beans) {
		Set<String> list = new TreeSet<String>();
		for (PolicyBean bean : beans) {
			String[] rules = bean.getRuleNames();
			if (rules != null) {
				// The bean's own array is sorted in place so rule order does not matter, and the
				// set orders the lines by policy name first; null rules print as "null".
				Arrays.sort(rules);
			}
			list.add(bean.getPolicyName() + " " + bean.getGroupName() + " " + Arrays.toString(rules));
		}
		return list.toString();
	}

	private static int count(String table) throws Exception {
		// Counts every row of the given table in the SERIALID schema.
		return rows("SELECT * FROM SERIALID." + table).size();
	}

	@Test
	public void createsPolicyOrRefuses() throws Exception {
		createPolicies(policy("Pol1", "g1", "r1", "R2"));
		// The name is stored upper case and found regardless of case; rule names take the rules'
		// own case ("r1" becomes R1), and the group keeps its case.
		assertEquals("[POL1 g1 [R1, R2]]", describe(policies.getPolicy("pol1")));
		// The same name in another case is refused.
		refuses(DuplicatePolicyNameException.class, () -> policies.createPolicy(policy("POL1", "g9", "R3")));
		// g1 already has Pol1, and a second policy for the same group is refused.
		refuses(DuplicatePolicyNameException.class, () -> policies.createPolicy(policy("Pol2", "g1", "R3")));
		// Unknown rule names are refused.
		refuses(RuleNotFoundException.class, () -> policies.createPolicy(policy("Pol2", "g2", "NONE")));
		refuses(PolicyValidationException.class, () -> policies.createPolicy(policy("Pol2", "g2", "R3", "r3")));
		// A blacklist rule is refused in a policy.
		refuses(PolicyValidationException.class, () -> policies.createPolicy(policy("Pol2", "g2", "BL")));
		refuses(PolicyValidationException.class, () -> policies.createPolicy(policy(" ", "g2", "R3")));
		// Only Pol1 and its two rule links are stored; the refused creates added nothing.
		assertEquals(1, count("SID_POLICY"));
		assertEquals(2, count("SID_POLICY_RULE_ASSOCIATION"));
	}

	@Test
	public void getsPoliciesByNameAllFilteredAndPaged() throws Exception {
		createPolicies(policy("Pol1", "g1", "R1"), policy("Pol2", "g2", "R2", "R3"), policy("Other", "h1"));
		assertEquals("[POL2 g2 [R2, R3]]", describe(policies.getPolicy("pol2")));
		// Null names list all three policies.
		assertEquals(3, policies.getPolicies((String[]) null).length);
		// Named lookups ignore case, and a policy without rules reads back with null rule names.
		assertEquals("[OTHER h1 null, POL1 g1 [R1]]", describe(policies.getPolicies(new String[] { "other", "Pol1" })));
		PolicyFilter byName = new PolicyFilter();
		byName.setPolicyName("pol*");
		PolicyFilter byGroup = new PolicyFilter();
		byGroup.setGroupName("h*");
		PaginationBean page = new PaginationBean();
		page.setStart(1);
		page.setCount(1);
		page.setSort_attrib("urn:ibm:ts:SerialNumberManagement:PolicyName");
		page.setSort_order("DESC");
		// byName matches POL1 and POL2; sorted by name, descending, the first page of one holds
		// POL2.
		assertEquals("[POL2 g2 [R2, R3]]", describe(policies.getPolicies(new PolicyFilter[] { byName }, page)));
		page.setStart(2);
		page.setCount(-1);
		page.setSort_attrib("urn:ibm:ts:SerialNumberManagement:GroupName");
		page.setSort_order("asc");
		// The two filters together match all three; sorted by group ascending (g1, g2, h1) and
		// starting at 2, they give POL2 and OTHER, which describe then orders by name.
		assertEquals("[OTHER h1 null, POL2 g2 [R2, R3]]",
				describe(policies.getPolicies(new PolicyFilter[] { byName, byGroup }, page)));
		refuses(PolicyNotFoundException.class, () -> policies.getPolicy("none"));
		refuses(PolicyNotFoundException.class, () -> policies.getPolicies(new String[] { "none" }));
		page.setSort_attrib("urn:other");
		// An unknown sort attribute is refused.
		refuses(ImplementationException.class, () -> policies.getPolicies(new PolicyFilter[] { byName }, page));
	}

	@Test
	public void updatesRulesGroupAndName() throws Exception {
		createPolicies(policy("Pol1", "g1", "R1"), policy("Pol2", "g2", "R2"));
		// The update renames the policy, moves it to g3 and replaces its rules; rule names are
		// matched regardless of case.
		policies.updatePolicy("pol1", policy("Renamed", "g3", "r2", "R3"));
		DatasourceFactory.getConnection().commit();
		assertEquals("[RENAMED g3 [R2, R3]]", describe(policies.getPolicy("renamed")));
		// without rule names the policy is left with none
		policies.updatePolicy("RENAMED", policy(null, "g4"));
		DatasourceFactory.getConnection().commit();
		assertEquals("[RENAMED g4 null]", describe(policies.getPolicy("renamed")));
		// Renaming to an existing name ("pol2") gives PolicyValidationException.
		refuses(PolicyValidationException.class, () -> policies.updatePolicy("renamed", policy("pol2", null, "R1")));
		// Moving to g2, whose group already has Pol2, gives DuplicatePolicyNameException.
		refuses(DuplicatePolicyNameException.class, () -> policies.updatePolicy("renamed", policy(null, "g2")));
		refuses(PolicyNotFoundException.class, () -> policies.updatePolicy("none", policy(null, "g5")));
		// the caller rolls a refused update back, as the server does
		DatasourceFactory.getConnection().close();
		// Only the committed changes remain: RENAMED in g4 without rules, and POL2 unchanged.
		assertEquals("[POL2 g2 [R2], RENAMED g4 null]", describe(policies.getPolicies((String[]) null)));
	}

	@Test
	public void importsPoliciesAndReportsFailuresTogether() throws Exception {
		securityOn();
		// Only Imp1 and Imp5 are valid; IMP1 repeats Imp1's name, so Imp5 can take g2.
		PolicyBean[] beans = { policy("Imp1", "g1", "R1"), policy("Imp2", "g2", "NONE"), policy("IMP1", "g2", "R2"),
				policy("Imp3", "nogroup", "R2"), policy("Imp4", "g2", "R2", "R2"), policy("Imp5", "g2", "R2") };
		Map<String, String> reasons = new TreeMap<String, String>();
		for (FailedPolicyType failed : ((ImportPolicyFailureException) refuses(ImportPolicyFailureException.class,
				() -> policies.importPolicies(beans))).getFailedPolicies()) {
			reasons.put(failed.getPolicyName(), failed.getReasonCode());
		}
		// Reasons are keyed by the name as given: 1 for an unknown rule, 2 for a duplicate name, 3
		// for a group missing from the registry, 4 for a repeated rule. TreeMap puts upper case
		// first.
		assertEquals("{IMP1=2, Imp2=1, Imp3=3, Imp4=4}", reasons.toString());
		// Although import throws, the valid policies are kept once committed.
		DatasourceFactory.getConnection().commit();
		assertEquals("[IMP1 g1 [R1], IMP5 g2 [R2]]", describe(policies.getPolicies((String[]) null)));
	}

	@Test
	public void deletesPoliciesOrNothing() throws Exception {
		createPolicies(policy("Pol1", "g1", "R1"), policy("Pol2", "g2", "R2"), policy("Pol3", "g3", "R3"));
		policies.deletePolicy("pol1");
		DatasourceFactory.getConnection().commit();
		refuses(PolicyNotFoundException.class, () -> policies.getPolicy("POL1"));
		// Deleting Pol1 also removed its rule link, leaving only those of Pol2 and Pol3.
		assertEquals(2, count("SID_POLICY_RULE_ASSOCIATION"));
		refuses(PolicyNotFoundException.class, () -> policies.deletePolicy("none"));
		// A batch with a missing name fails as a whole, so pol2 stays.
		FailedEntityType[] failed = ((DeleteFailureException) refuses(DeleteFailureException.class,
				() -> policies.deletePolicies(new String[] { "pol2", "none" }))).getFailedEntities();
		// There is one failure, the missing name in upper case, with reason 1.
		assertEquals("1 NONE 1", failed.length + " " + failed[0].getName() + " " + failed[0].getReasonCode());
		assertEquals(2, count("SID_POLICY"));
		// The same name in two cases counts once.
		policies.deletePolicies(new String[] { "pol2", "POL2", "Pol3" });
		assertEquals(0, count("SID_POLICY"));
	}

	@Test
	public void rulesOfAUserThroughGroups() throws Exception {
		securityOn();
		createPolicies(policy("Pol1", "g1", "R1"), policy("Pol2", "g2", "R1", "R2"), policy("Pol3", "g3", "R3"));
		// Through g1 and g2, alice gets R1 and R2, each listed once.
		String[] rules = policies.getAllRules("alice");
		Arrays.sort(rules);
		assertEquals("[R1, R2]", Arrays.toString(rules));
		// The call returns normally when the user is authorised, and rule names ignore case.
		policies.isUserAuthorised("alice", "r2");
		refuses(AuthorizationException.class, () -> policies.isUserAuthorised("alice", "R3"));
		// An unknown user is refused like a user without the rule.
		refuses(AuthorizationException.class, () -> policies.isUserAuthorised("nobody", "R1"));
		// With security on, a policy's group must exist in the registry.
		refuses(GroupNotFoundException.class, () -> policies.createPolicy(policy("Pol4", "nogroup", "R3")));
		System.clearProperty(ContextHelper.REGISTRY_PROPERTY);
		// With the registry property cleared, asking for a user's rules fails instead of returning
		// none.
		refuses(ImplementationException.class, () -> policies.getAllRules("alice"));
	}
}
