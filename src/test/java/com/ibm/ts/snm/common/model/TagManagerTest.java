/*
 * Drives TagManager for SSCC-96 end to end on the test database. It covers creating tag requests
 * from named or best rules, reading tags as numbers or URIs, confirming, unconfirming, expiry,
 * returning tags, event files and per-user rule limits. Each test starts from a reset database
 * holding shipping (567568.1) and pallets (567568.2), with eventDirectory pointed at a fresh
 * temporary folder. Settings are read from system properties, so the values found before a test
 * are saved and restored after it. As the assertions show, a request's state is 0 while pending, 1
 * once confirmed and 2 once unconfirmed or expired.
 */
package com.ibm.ts.snm.common.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.AuthorizationException;
import com.ibm.ts.snm.common.jaxrpc.exception.ConfirmedTagRequestException;
import com.ibm.ts.snm.common.jaxrpc.exception.FailedTagType;
import com.ibm.ts.snm.common.jaxrpc.exception.RandomSerialIdRetrievalNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestIdTimedOutException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestValidationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.TagReturnFailureException;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.policymanager.PolicyManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.tagfamily.TagRequest;
import com.ibm.ts.snm.common.utils.DBUtil;

public class TagManagerTest {

	private static final String SSCC = "SSCC-96";
	/**
	 * Passing this format to getTags returns full tag URIs; "" returns bare serial numbers.
	 */
	private static final String XML = "urn:ibm:ts:SerialNumberManagement:XMLTagResponse";
	/**
	 * The EPC tag URI prefix for shipping, with the filter value 1 that every request sets.
	 */
	private static final String PREFIX = "urn:epc:tag:sscc-96:1.567568.1";
	/**
	 * Every system property a test changes is listed here, so that setUp saves it and tearDown
	 * restores it.
	 */
	private static final String[] SETTINGS = { "enableEventGeneration", "enableSingleEPCPerEvent", "eventDirectory",
			"requestTimeout", ContextHelper.REGISTRY_PROPERTY };

	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Properties saved = new Properties();
	private TagManager tags;
	private File events;

	@Before
	public void setUp() throws Exception {
		// The values are saved before anything is set, so the caller's values are the ones kept.
		for (String key : SETTINGS) {
			if (System.getProperty(key) != null) {
				saved.setProperty(key, System.getProperty(key));
			}
		}
		TestDatabase.reset();
		ITagFamily family = TagFamilyFactory.getInstance().getTagFamily(SSCC);
		tags = new TagManager(family);
		for (String[] r : new String[][] { { "567568.1", "shipping" }, { "567568.2", "pallets" } }) {
			IResource resource = family.getResource(r[0], SSCC);
			resource.setResourceName(r[1]);
			new ResourceManager().createResource(resource);
		}
		events = folder.newFolder("events");
		System.setProperty("eventDirectory", events.getPath());
	}

	@After
	public void tearDown() {
		for (String key : SETTINGS) {
			// A property that was absent before the test is cleared, not left holding the test's
			// value.
			if (saved.getProperty(key) == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, saved.getProperty(key));
			}
		}
	}

	private static Rule rule(String name, String resource, int allocationType, String start, String end, int priority)
			throws Exception {
		Rule rule = new Rule();
		rule.setRule_name(name);
		if (resource != null) {
			rule.setResource_id(new ResourceManager().getResource(resource).getResourceID());
		}
		// A null resource makes the rule system-wide, and then no resource ID is set.
		rule.setSysWideRule(resource == null);
		rule.setRule_type(0);
		rule.setIdtype(0);
		rule.setEncoding_type(SSCC);
		rule.setAllocation_type(allocationType);
		// The tests use allocation type 1 for sequential rules and 0 for random ones; getTagRange
		// refuses a type-0 request.
		rule.setAllocation_strategy(1);
		rule.setStart_id(start);
		rule.setEnd_id(end);
		rule.setPriority(priority);
		return rule;
	}

	private static void create(Rule... rules) throws Exception {
		// All the given rules are created in a single call.
		new RulesManager().createRule(new ArrayList<Rule>(Arrays.asList(rules)));
	}

	private static TagRequest request(String resource, String ruleName, int allocationType, int quantity) {
		TagRequest request = new TagRequest();
		request.setEncodingFormat(SSCC);
		request.setResourceName(resource);
		request.setRuleName(ruleName);
		request.setAllocationType(allocationType);
		// Filter value "1" is the digit that follows the scheme in PREFIX.
		request.setFilterValue("1");
		request.setQuantity(quantity);
		request.setRequestSource("test");
		return request;
	}

	private long create(String ruleName, int allocationType, int quantity) throws Exception {
		// These requests are always for shipping, with no user name.
		return tags.createTags(request("shipping", ruleName, allocationType, quantity), null);
	}

	private String[] range(long requestId) throws Exception {
		// For a sequential request, getTagRange returns only the first and last tag URIs.
		return ((TagResponse) tags.getTagRange(DBUtil.getRequest(requestId), null)).getTags();
	}

	private String[] get(long requestId, String format) throws Exception {
		return ((TagResponse) tags.getTags(DBUtil.getRequest(requestId), format, null)).getTags();
	}

	private void confirm(long requestId) throws Exception {
		assertEquals("SUCCESS", tags.confirmTags(DBUtil.getRequest(requestId), null));
		// Committing after each confirm keeps the confirmed state for the steps that follow.
		DatasourceFactory.getConnection().commit();
	}

	private void unconfirm(long requestId) throws Exception {
		tags.unconfirmTags(requestId);
		DatasourceFactory.getConnection().commit();
	}

	private static int state(long requestId) throws Exception {
		return DBUtil.getRequest(requestId).getState();
	}

	private static String[] range(long first, long last) {
		// Inclusive decimal strings: range(1005, 1006) gives "1005" and "1006".
		String[] numbers = new String[(int) (last - first + 1)];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Long.toString(first + i);
		}
		return numbers;
	}

	private static String tag(String prefix, String serial) {
		// Pads the serial with zeros to ten digits: "7" becomes "0000000007". A serial longer than
		// ten digits makes substring throw.
		return prefix + "0000000000".substring(serial.length()) + serial;
	}

	private String[] eventFiles() throws Exception {
		File[] files = events.listFiles();
		String[] texts = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			texts[i] = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
		}
		return texts;
	}

	private static int count(String text, String part) {
		// split with limit -1 keeps trailing empty parts, so the piece count minus one is the
		// number of occurrences even at the end: "a<x>" split on "<x>" gives two pieces, a count
		// of 1.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void createsFromNamedRuleOrBestRuleByPriority() throws Exception {
		create(rule("LOW", "shipping", 1, "0", "999", 1), rule("HIGH", "shipping", 1, "1000", "1999", 2));
		// With no rule named, HIGH (priority 2) wins over LOW (priority 1), so this request gets
		// 1000..1004.
		long best = create(null, 1, 5);
		long named = create("low", 1, 3);
		TagRequest otherSpelling = request("shipping", null, 1, 2);
		otherSpelling.setEncodingFormat("sscc-96");
		// It is created after best and spells the format in lower case, yet it still uses HIGH and
		// continues at 1005.
		assertArrayEquals(range(1005, 1006), get(tags.createTags(otherSpelling, null), ""));
		assertArrayEquals(range(1000, 1004), get(best, ""));
		assertArrayEquals(range(0, 2), get(named, ""));
		// A new request is pending, state 0.
		assertEquals(0, state(best));
		assertEquals(PREFIX, DBUtil.getRequest(best).getTagPrefix());
	}

	@Test
	public void systemWideRuleServesEachRequestingResourceFromItsOwnIdSpace() throws Exception {
		create(rule("SYS", null, 1, "0", "99", 1));
		// SYS is system-wide: shipping gets 0..2, and pallets also starts at 0, in its own ID
		// space and under its own prefix.
		long unnamed = create(null, 1, 3);
		long named = tags.createTags(request("pallets", "SYS", 1, 2), null);
		assertArrayEquals(range(0, 2), get(unnamed, ""));
		assertArrayEquals(new String[] { tag("urn:epc:tag:sscc-96:1.567568.2", "0"),
				tag("urn:epc:tag:sscc-96:1.567568.2", "1") }, get(named, XML));
		// The system-wide rule stores the ID of the "*.*" resource.
		int sysWide = new ResourceManager().getResource("*.*", SSCC).getResourceID();
		assertEquals(sysWide, new RulesManager().getRule("SYS").getResource_id());
	}

	@Test
	public void createTagsRefusalsRollBack() throws Exception {
		create(rule("SEQ", "shipping", 1, "0", "99", 1), rule("OTHER", "pallets", 1, "0", "99", 1));
		Rule blacklist = rule("BL", "shipping", 0, "50", "59", 0);
		blacklist.setRule_type(1);
		create(blacklist);
		// Only sequential rules exist here (BL is a blacklist), so a random request finds no rule.
		assertThrows(RuleNotFoundException.class, () -> create(null, 0, 1));
		assertThrows(RuleNotFoundException.class, () -> create("NONE", 1, 1));
		// The following requests are refused in turn: quantity 0, a rule that belongs to pallets,
		// and a blacklist used as a rule.
		assertThrows(RequestValidationException.class, () -> create(null, 1, 0));
		assertThrows(RequestValidationException.class, () -> create("OTHER", 1, 1));
		assertThrows(RequestValidationException.class, () -> create("BL", 1, 1));
		// SEQ holds 100 IDs (0..99), so 101 is too many.
		assertThrows(RequestQuantityTooLargeException.class, () -> create("SEQ", 1, 101));
		// nothing was kept: the next request starts at the rule's first number
		assertArrayEquals(range(0, 1), get(create("SEQ", 1, 2), ""));
	}

	@Test
	public void getsTagsAsNumbersOrUrisOfPendingRequestsOnly() throws Exception {
		create(rule("RND", "shipping", 0, "0", "99999", 1));
		long requestId = create(null, 0, 5);
		String[] numbers = get(requestId, "");
		String[] uris = get(requestId, XML);
		// Five distinct numbers, each at most 99999, and the URI list follows the same order as
		// the numbers.
		assertEquals(5, new HashSet<String>(Arrays.asList(numbers)).size());
		for (int i = 0; i < 5; i++) {
			assertEquals(tag(PREFIX, numbers[i]), uris[i]);
			assertTrue(Long.parseLong(numbers[i]) <= 99999);
		}
		confirm(requestId);
		// Once a request is confirmed, getTags refuses it.
		assertThrows(ConfirmedTagRequestException.class, () -> get(requestId, XML));
		long expired = create(null, 0, 1);
		// After unconfirm, reading the request counts as timed out.
		unconfirm(expired);
		assertThrows(RequestIdTimedOutException.class, () -> get(expired, ""));
	}

	@Test
	public void getsRangeOfPendingSequentialRequest() throws Exception {
		create(rule("SEQ", "shipping", 1, "0", "999", 1), rule("RND", "shipping", 0, "1000", "1999", 1));
		create("SEQ", 1, 10);
		long requestId = create("SEQ", 1, 5);
		// The earlier request took 0..9, so this one covers 10..14, given as the padded URIs of
		// its first and last tags.
		assertArrayEquals(new String[] { tag(PREFIX, "10"), tag(PREFIX, "14") },
				range(requestId));
		long random = create("RND", 0, 5);
		assertThrows(RandomSerialIdRetrievalNotSupportedException.class,
				() -> tags.getTagRange(DBUtil.getRequest(random), null));
		confirm(requestId);
		assertThrows(ConfirmedTagRequestException.class, () -> tags.getTagRange(DBUtil.getRequest(requestId), null));
	}

	@Test
	public void confirmsOnceWithReserveEvents() throws Exception {
		System.setProperty("enableEventGeneration", "true");
		create(rule("SEQ", "shipping", 1, "0", "999", 1));
		long requestId = create(null, 1, 3);
		confirm(requestId);
		// Confirming sets state 1.
		assertEquals(1, state(requestId));
		String[] documents = eventFiles();
		assertEquals(1, documents.length);
		// A single file holds a single ObjectEvent with all three EPCs (the last is serial 2), and
		// its action is ADD.
		assertEquals(1, count(documents[0], "<ObjectEvent>"));
		assertTrue(documents[0].contains("<epc>" + tag(PREFIX, "2") + "</epc>"));
		assertTrue(documents[0].contains("<action>ADD</action>"));
		// A second confirm of the same request writes no new file.
		confirm(requestId);
		assertEquals(1, events.listFiles().length);
		// With one EPC per event, two tags make two events in one new file, so the two files hold
		// 1 + 2 events.
		System.setProperty("enableSingleEPCPerEvent", "true");
		confirm(create(null, 1, 2));
		assertEquals(2, events.listFiles().length);
		assertEquals(1 + 2, count(eventFiles()[0] + eventFiles()[1], "<ObjectEvent>"));
		long expired = create(null, 1, 1);
		unconfirm(expired);
		// An unconfirmed request can no longer be confirmed.
		assertThrows(RequestIdTimedOutException.class, () -> tags.confirmTags(DBUtil.getRequest(expired), null));
	}

	@Test
	public void unconfirmRollsNumbersBack() throws Exception {
		create(rule("SEQ", "shipping", 1, "0", "999", 1), rule("RND", "shipping", 0, "1000", "1999", 1));
		long sequential = create("SEQ", 1, 5);
		long random = create("RND", 0, 5);
		Set<String> randomNumbers = new HashSet<String>(Arrays.asList(get(random, "")));
		unconfirm(sequential);
		unconfirm(random);
		// Unconfirm sets state 2 for both sequential and random requests.
		assertEquals(2, state(sequential));
		assertEquals(2, state(random));
		// Sequential numbers are issued again from 0, and a new random request gets exactly the
		// five released numbers.
		assertArrayEquals(range(0, 4), get(create("SEQ", 1, 5), ""));
		assertEquals(randomNumbers, new HashSet<String>(Arrays.asList(get(create("RND", 0, 5), ""))));
	}

	@Test
	public void schedulerExpiresUnconfirmedRequestOnly() throws Exception {
		// The loop below waits up to 50 × 100 ms for the pending request to leave state 0.
		System.setProperty("requestTimeout", "1");
		create(rule("SEQ", "shipping", 1, "0", "999", 1));
		long pending = create(null, 1, 5);
		long confirmed = create(null, 1, 5);
		confirm(confirmed);
		for (int i = 0; i < 50 && state(pending) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, state(pending));
		// It waits a little longer, then checks that the confirmed request has kept state 1.
		Thread.sleep(300);
		assertEquals(1, state(confirmed));
		long again = create(null, 1, 5);
		// The expired request's numbers are reused, so the new one starts again at 0.
		assertArrayEquals(range(0, 4), get(again, ""));
		confirm(again); // no expiry left to fire in a later test
	}

	@Test
	public void returnsSequentialAndRandomTagsWithUnreserveEvents() throws Exception {
		create(rule("SEQ", "shipping", 1, "0", "999", 1), rule("RND", "shipping", 0, "1000", "1999", 1));
		long sequential = create("SEQ", 1, 5);
		long random = create("RND", 0, 5);
		String[] uris = get(sequential, XML);
		String[] randomNumbers = get(random, "");
		confirm(sequential);
		confirm(random);
		// Events are switched on only after the confirms, so the single file checked below comes
		// from the return.
		System.setProperty("enableEventGeneration", "true");
		IResource shipping = new ResourceManager().getResource("shipping");
		// Returns serials 1 and 2 of the sequential request and one random number; a URI with a
		// leading space is accepted, and the count is 3.
		assertEquals(3, tags.returnTags(shipping, new String[] { uris[1], " " + uris[2], tag(PREFIX, randomNumbers[3]) }));
		String[] documents = eventFiles();
		assertEquals(1, documents.length);
		assertTrue(documents[0].contains("<action>DELETE</action>"));
		assertTrue(documents[0].contains("<epc>" + uris[2] + "</epc>"));
		// The returned 1 and 2 are issued before 5 and 6.
		assertArrayEquals(range(1, 2), get(create("SEQ", 1, 2), ""));
		// The returned random number is the one the next random request gets.
		assertArrayEquals(new String[] { randomNumbers[3] }, get(create("RND", 0, 1), ""));
	}

	@Test
	public void returnDeliversEventsInBatchesOf50LikeConfirm() throws Exception {
		System.setProperty("enableEventGeneration", "true");
		create(rule("SEQ", "shipping", 1, "0", "99999", 1));
		// 52000 tags make the events go out in many batches.
		long requestId = create(null, 1, 52000);
		String[] uris = get(requestId, XML);
		java.util.logging.Logger log = java.util.logging.Logger.getLogger(TagManager.class.getName());
		List<String> deliveries = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				// Only messages that start with a code matching this pattern are collected.
				if (record.getMessage().matches("2139614[0-5]: .*")) {
					deliveries.add(record.getMessage());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Level level = log.getLevel();
		log.addHandler(handler);
		// FINE is needed for these messages to be logged; the old level is restored in finally so
		// other tests' logging is unchanged.
		log.setLevel(Level.FINE);
		try {
			confirm(requestId);
			// Confirm is expected to log two such messages.
			assertEquals(2, deliveries.size());
			deliveries.clear();
			assertEquals(52000, tags.returnTags(new ResourceManager().getResource("shipping"), uris));
			// Return is expected to log exactly these two messages, in this order.
			assertEquals("[21396145: 49, 21396144: 51]", deliveries.toString());
		} finally {
			log.removeHandler(handler);
			log.setLevel(level);
		}
		// This counts the files from confirm and from return together.
		assertEquals(104, events.listFiles().length);
	}

	@Test
	public void returnTagsGivesReasonPerTagAndReturnsNothing() throws Exception {
		create(rule("SEQ", "shipping", 1, "0", "999", 1));
		// Serials 0..4 are confirmed and 5..9 stay pending.
		long confirmed = create(null, 1, 5);
		confirm(confirmed);
		create(null, 1, 5);
		String good = tag(PREFIX, "0");
		// Besides the good tag, the list holds a pallets tag, a malformed string, 500 (inside the
		// rule but never issued), 7 (still pending) and 5000 (outside the rule); the expected map
		// gives them reasons 1 to 5 in that order.
		String[] returned = { good, tag("urn:epc:tag:sscc-96:1.567568.2", "0"), "not-a-tag", tag(PREFIX, "500"),
				tag(PREFIX, "7"), tag(PREFIX, "5000") };
		IResource shipping = new ResourceManager().getResource("shipping");
		TagReturnFailureException e = assertThrows(TagReturnFailureException.class,
				() -> tags.returnTags(shipping, returned));
		Map<String, String> reasons = new TreeMap<String, String>();
		for (FailedTagType failed : e.getFailedTags()) {
			reasons.put(failed.getTag(), failed.getReasonCode());
		}
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put(returned[1], "1");
		expected.put(returned[2], "2");
		expected.put(returned[3], "3");
		expected.put(returned[4], "4");
		expected.put(returned[5], "5");
		assertEquals(expected, reasons);
		// The description starts with the code 45033.
		assertEquals("45033 description", e.getDescription());
		// the good tag was not returned with the others
		assertEquals(1, tags.returnTags(shipping, new String[] { good }));
	}

	@Test
	public void rulesOfUserAndRequestsLimitedToThem() throws Exception {
		File registry = folder.newFile("registry.properties");
		// In the registry, alice is in groups g1 and g2 and bob is in g3.
		Files.write(registry.toPath(), "alice=pw:g1,g2\nbob=pw:g3\n".getBytes("UTF-8"));
		System.setProperty(ContextHelper.REGISTRY_PROPERTY, registry.getPath());
		create(rule("A", "shipping", 1, "0", "99", 1), rule("B", "shipping", 1, "100", "199", 2),
				rule("C", "shipping", 1, "200", "299", 3));
		policy("P1", "g1", "A");
		policy("P2", "g2", "B");
		// alice gets A and B through g1 and g2; g3 has no policy, so bob gets none.
		assertEquals(new HashSet<String>(Arrays.asList("A", "B")),
				new HashSet<String>(Arrays.asList(tags.getAllRulesForUser("alice"))));
		assertEquals(0, tags.getAllRulesForUser("bob").length);
		// With no rule named, alice's best allowed rule is B (priority 2); C has a higher priority
		// but is not allowed for her, so the first number is 100.
		long requestId = tags.createTags(request("shipping", null, 1, 1), "alice");
		assertArrayEquals(new String[] { "100" },
				((TagResponse) tags.getTags(DBUtil.getRequest(requestId), "", "alice")).getTags());
		// bob may not read a request made through alice's rules.
		assertThrows(AuthorizationException.class, () -> tags.getTags(DBUtil.getRequest(requestId), "", "bob"));
		// The rule name "a" matches A regardless of case, so numbering starts at 0.
		assertArrayEquals(new String[] { "0" }, ((TagResponse) tags.getTags(
				DBUtil.getRequest(tags.createTags(request("shipping", "a", 1, 1), "alice")), "", "alice")).getTags());
		// C is in none of alice's policies.
		assertThrows(AuthorizationException.class, () -> tags.createTags(request("shipping", "C", 1, 1), "alice"));
		// bob has no rules at all, so he gets RuleNotFoundException, not AuthorizationException.
		assertThrows(RuleNotFoundException.class, () -> tags.createTags(request("shipping", null, 1, 1), "bob"));
	}

	/**
	 * Creates a policy giving one group one rule, and commits it so that later calls see it.
	 */
	private static void policy(String name, String group, String rule) throws Exception {
		PolicyBean policy = new PolicyBean();
		policy.setPolicyName(name);
		policy.setGroupName(group);
		policy.setRuleNames(new String[] { rule });
		PolicyManager.getPolicyManager().createPolicy(policy);
		DatasourceFactory.getConnection().commit();
	}
}
