package com.ibm.ts.snm.common.numbermanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.IDSpaceNotAvailableException;
import com.ibm.ts.snm.common.jaxrpc.exception.RandomSerialIdRetrievalNotSupportedException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.UnknownRequestIdException;
import com.ibm.ts.snm.common.managers.INumberManager;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.ITagFamily;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.Random_Store;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.model.TagManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.tagfamily.EPCTag;
import com.ibm.ts.snm.common.utils.DBUtil;

public class NumberManagerTest {

	private static final String SSCC = "SSCC-96";

	private final RulesManager rules = new RulesManager();

	private ITagFamily family;

	private int resourceId;

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		family = TagFamilyFactory.getInstance().getTagFamily(SSCC);
		IResource resource = family.getResource("567568.1", SSCC);
		resource.setResourceName("shipping");
		new ResourceManager().createResource(resource);
		resourceId = new ResourceManager().getResource("567568.1", SSCC).getResourceID();
	}

	private Rule rule(String name, int ruleType, int allocationType, String start, String end) throws Exception {
		Rule rule = new Rule();
		rule.setRule_name(name);
		rule.setResource_id(resourceId);
		rule.setRule_type(ruleType);
		rule.setIdtype(0);
		rule.setEncoding_type(SSCC);
		rule.setStart_id(start);
		rule.setEnd_id(end);
		if (ruleType == 0) {
			rule.setAllocation_type(allocationType);
			rule.setAllocation_strategy(1);
			rule.setPriority(1);
		}
		rules.createRule(new ArrayList<Rule>(Arrays.asList(rule)));
		return ruleType == 0 ? rules.getRule(name) : null;
	}

	private RequestBean request(INumberManager manager, Rule rule, int quantity) throws Exception {
		RequestBean request = manager.allocateNumbers(rule, quantity, "test");
		DBUtil.createRequest(request);
		return DBUtil.getRequest(request.getRequestId());
	}

	private static String[] range(long first, long last) {
		String[] numbers = new String[(int) (last - first + 1)];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Long.toString(first + i);
		}
		return numbers;
	}

	private static List<EPCTag> tags(String... serials) {
		List<EPCTag> tags = new ArrayList<EPCTag>();
		for (String serial : serials) {
			tags.add(new EPCTag("567568.1", serial, "tag" + serial));
		}
		return tags;
	}

	@Test
	public void sequentialCrossesIntoTheNextIdSpace() throws Exception {
		Rule seq = rule("SEQ", 0, 1, "0", "99");
		rule("BL", 1, 0, "50", "59");
		INumberManager manager = family.getNumberManager(SSCC, false);
		assertArrayEquals(range(0, 29), manager.getNumbers(request(manager, seq, 30)));
		// 20 left before the blacklist: the next ID space starts after it
		RequestBean second = request(manager, seq, 30);
		assertArrayEquals(new String[] { "60", "89" }, manager.getNumberRange(second));
		assertEquals("60", IDSpaceMangerImpl.getIDSpaceManager().getCurrentIDSpace(seq).getStart());
		// the 20 left behind are still handed out
		assertArrayEquals(range(30, 49), manager.getNumbers(request(manager, seq, 20)));
		assertArrayEquals(range(90, 99), manager.getNumbers(request(manager, seq, 10)));
		try {
			manager.allocateNumbers(seq, 1, "test");
			fail("rule used up");
		} catch (IDSpaceNotAvailableException expected) {
		}
		try {
			manager.allocateNumbers(seq, 101, "test");
			fail("larger than the rule");
		} catch (RequestQuantityTooLargeException expected) {
		}
	}

	@Test
	public void randomGivesDistinctNumbersFromTheBlob() throws Exception {
		Rule rnd = rule("RND", 0, 0, "1000", "50999");
		INumberManager manager = family.getNumberManager(SSCC, true);
		RequestBean first = request(manager, rnd, 10);
		int[] blob = Random_Store.getRandomStore().retrieveBlock(0, Long.parseLong(
				first.getBlockPositions().split("[;:]")[1]));
		String[] numbers = manager.getNumbers(first);
		for (int i = 0; i < numbers.length; i++) {
			assertEquals(Integer.toString(1000 + blob[i]), numbers[i]);
		}
		HashSet<String> all = new HashSet<String>(Arrays.asList(numbers));
		all.addAll(Arrays.asList(manager.getNumbers(request(manager, rnd, 1500))));
		assertEquals(1510, all.size());
		manager.rollbackAllocation(first);
		HashSet<String> again = new HashSet<String>(Arrays.asList(manager.getNumbers(request(manager, rnd, 10))));
		assertEquals(new HashSet<String>(Arrays.asList(numbers)), again);
		try {
			manager.getNumberRange(first);
			fail("random");
		} catch (RandomSerialIdRetrievalNotSupportedException expected) {
		}
	}

	@Test
	public void returnNumbersGivesReasonCodes() throws Exception {
		Rule seq = rule("SEQ", 0, 1, "1", "1000");
		Rule rnd = rule("RND", 0, 0, "5000", "9999");
		INumberManager sequential = family.getNumberManager(SSCC, false);
		INumberManager random = family.getNumberManager(SSCC, true);
		DBUtil.changeRequestState(request(sequential, seq, 10), 0, 1);
		request(sequential, seq, 10);
		Map failures = sequential.returnNumbers(seq, tags("5", "15", "25", "5"));
		assertEquals(2, failures.size());
		assertEquals("4", failures.get("tag15"));
		assertEquals("3", failures.get("tag25"));
		assertEquals("3", sequential.returnNumbers(seq, tags("5")).get("tag5"));
		// a returned number is handed out again
		assertArrayEquals(new String[] { "5" }, sequential.getNumbers(request(sequential, seq, 1)));

		RequestBean confirmed = request(random, rnd, 5);
		DBUtil.changeRequestState(confirmed, 0, 1);
		String[] numbers = random.getNumbers(confirmed);
		String pending = random.getNumbers(request(random, rnd, 1))[0];
		failures = random.returnNumbers(rnd, tags(numbers[0], numbers[1], pending, "9999"));
		assertEquals(2, failures.size());
		assertEquals("4", failures.get("tag" + pending));
		assertEquals("3", failures.get("tag9999"));
	}

	@Test
	public void blacklistWorksOnTheirRows() throws Exception {
		Rule seq = rule("SEQ", 0, 1, "0", "999");
		INumberManager manager = family.getNumberManager(SSCC, false);
		DBUtil.changeRequestState(request(manager, seq, 10), 0, 1);
		TagManager tagManager = new TagManager(family);
		tagManager.unconfirmTags(request(manager, seq, 10).getRequestId());
		// the free block 10..19 is quarantined whole, number 0 stays handed out
		rule("BL1", 1, 0, "10", "19");
		assertEquals(0, manager.returnNumbers(seq, tags("0")).size());
		Rule rnd = rule("RND", 0, 0, "100000", "102499");
		INumberManager random = family.getNumberManager(SSCC, true);
		tagManager.unconfirmTags(request(random, rnd, 1001).getRequestId());
		// spans a used-up parent and the next one
		rule("BL2", 1, 0, "100990", "101010");
		for (String number : random.getNumbers(request(random, rnd, 2479))) {
			long value = Long.parseLong(number);
			assertEquals(false, value >= 100990 && value <= 101010);
		}
	}

	@Test
	public void unknownRequestId() throws Exception {
		try {
			DBUtil.getRequest(4711);
			fail("no request");
		} catch (UnknownRequestIdException expected) {
		}
		try {
			new TagManager(family).unconfirmTags(4711);
			fail("no request");
		} catch (UnknownRequestIdException expected) {
		}
	}
}
