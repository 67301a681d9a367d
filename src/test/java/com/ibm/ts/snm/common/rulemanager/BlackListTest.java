/*
 * Exercises blacklist rules: each test starts from a reset database with one "shipping" resource,
 * builds ID spaces and inventory blocks through tag requests (some confirmed, some unconfirmed),
 * then creates blacklist rules through RulesManager. It then checks the IDSPACE and
 * SERIALID_INVENTORY rows, and which numbers later tag requests receive. The private helpers
 * render query results as strings, gather a request's numbers into sorted sets, and build expected
 * number ranges, so each check is a single assertEquals.
 */
package com.ibm.ts.snm.common.rulemanager;

import static com.ibm.ts.snm.common.rulemanager.RulesManagerTest.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.jaxrpc.exception.IDSpaceNotAvailableException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleNotFoundException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.TagManager;
import com.ibm.ts.snm.common.numbermanager.RequestBean;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Blacklists: ID spaces and blocks are built by tag requests through TagManager and the
 * number managers, then a blacklist rule is created through RulesManager.
 */
public class BlackListTest {

	/**
	 * Id of the "shipping" resource made in setUp; every non-system-wide rule in these tests
	 * belongs to it.
	 */
	private int resourceId;

	@Before
	public void setUp() throws Exception {
		// The expected row strings assume the first ID space, block and request of each test are
		// the first ones in the database, so the reset must run before every test.
		TestDatabase.reset();
		resourceId = createResource("567568.1", "shipping");
	}

	private static String idSpaces() throws Exception {
		// Ordering by IDSPACE_ID keeps the rows in creation order, so the expected strings list ID
		// spaces in the order the rules first used them.
		return table("SELECT START_ID, QUANTITY, AVAILABLE FROM SERIALID.IDSPACE ORDER BY IDSPACE_ID");
	}

	private static String blocks() throws Exception {
		return table("SELECT LOWER_INDEX, UPPER_INDEX, AVAILABLE, STATE FROM SERIALID.SERIALID_INVENTORY ORDER BY LOWER_INDEX");
	}

	/**
	 * Each row goes through Arrays.toString and the list through List.toString, giving strings
	 * such as "[[0, 500, 480]]".
	 */
	private static String table(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (Object[] row : rows(sql)) {
			rows.add(Arrays.toString(row));
		}
		return rows.toString();
	}

	/**
	 * The TreeSet sorts and de-duplicates, so a request's numbers compare equal to a range no
	 * matter what order the number manager returns them in.
	 */
	private static Set<Long> numbers(long requestId) throws Exception {
		RequestBean request = DBUtil.getRequest(requestId);
		Set<Long> numbers = new TreeSet<Long>();
		// The boolean chooses the number manager from whether the stored request type is 0, so
		// numbers are read back the same way they were allocated.
		for (String number : family().getNumberManager(SSCC, request.getRequestType() == 0).getNumbers(request)) {
			numbers.add(Long.valueOf(number));
		}
		return numbers;
	}

	/** first..last without the ranges given as pairs. */
	private static Set<Long> range(long first, long last, long... without) {
		Set<Long> numbers = new TreeSet<Long>();
		for (long n = first; n <= last; n++) {
			numbers.add(n);
		}
		for (int i = 0; i < without.length; i += 2) {
			for (long n = without[i]; n <= without[i + 1]; n++) {
				numbers.remove(n);
			}
		}
		return numbers;
	}

	private static void confirm(long requestId) throws Exception {
		new TagManager(family()).confirmTags(DBUtil.getRequest(requestId), null);
		// Commits the shared connection so the confirmation is stored before the next request or
		// rule reads the tables.
		DatasourceFactory.getConnection().commit();
	}

	private static void unconfirm(long requestId) throws Exception {
		new TagManager(family()).unconfirmTags(requestId);
		DatasourceFactory.getConnection().commit();
	}

	@Test
	public void sequentialBlacklistQuarantinesFreeNumbersAndTrimsTheIdSpace() throws Exception {
		// Sequential rule 0..999: the confirmed request keeps 0..9 in use, and the unconfirmed one
		// gives 10..19 back as a free block.
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"));
		confirm(createTags("SEQ", 10));
		unconfirm(createTags("SEQ", 10));
		create(rule(resourceId, "BL1", 1, 0, "15", "17"), rule(resourceId, "BL2", 1, 0, "500", "599"));
		// the free block 10..19 is split around the quarantined 15..17; the unused end is cut before 500
		assertEquals("[[10, 14, 5, 1], [15, 17, 3, -1], [18, 19, 2, 1]]", blocks());
		// The ID space now covers 0..499 (500 numbers) with 500 - 20 = 480 available, ending just
		// before the blacklisted 500..599.
		assertEquals("[[0, 500, 480]]", idSpaces());
		// The requests take 5 + 2 + 480 + 1 = 488 numbers, which is 10..600 (591 numbers) less
		// 15..17 (3) less 500..599 (100); the last number, 600, comes after the blacklist.
		Set<Long> handedOut = numbers(createTags("SEQ", 5));
		handedOut.addAll(numbers(createTags("SEQ", 2)));
		handedOut.addAll(numbers(createTags("SEQ", 480)));
		handedOut.addAll(numbers(createTags("SEQ", 1)));
		assertEquals(range(10, 600, 15, 17, 500, 599), handedOut);
	}

	@Test
	public void wholeFreeBlocksAndUsedUpParentsAreBlacklisted() throws Exception {
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"));
		confirm(createTags("SEQ", 10));
		unconfirm(createTags("SEQ", 10));
		// the free block 10..19 is quarantined whole
		create(rule(resourceId, "BL1", 1, 0, "10", "19"));
		assertEquals("[[10, 19, 10, -1]]", blocks());
		// Random rule with 2500 numbers; the unconfirmed request of 1001 fills more than one
		// block.
		create(rule(resourceId, "RND", 0, 0, "100000", "102499"));
		unconfirm(createTags("RND", 1001));
		// spans a used-up parent and the next one
		create(rule(resourceId, "BL2", 1, 0, "100990", "101010"));
		// 2500 - 21 blacklisted (100990..101010) = 2479, so this request takes every number the
		// rule has left.
		assertEquals(range(100000, 102499, 100990, 101010), numbers(createTags("RND", 2479)));
	}

	@Test
	public void unusedIdSpaceIsCutMovedOrDeleted() throws Exception {
		// Three sequential rules whose first ID spaces are opened directly, without tag requests,
		// so nothing in them is handed out.
		create(rule(resourceId, "A", 0, 1, "8", "15"), rule(resourceId, "B", 0, 1, "20", "29"),
				rule(resourceId, "C", 0, 1, "30", "39"));
		for (String name : new String[] { "A", "B", "C" }) {
			// the first ID space of the rule, as the number managers open it
			IDSpaceMangerImpl.getIDSpaceManager().createNextIDSpace(new RulesManager().getRule(name), null);
		}
		create(rule(resourceId, "BL1", 1, 0, "10", "22"), rule(resourceId, "BL2", 1, 0, "30", "45"));
		// A is cut to 8..9 (2 numbers), B is moved past the blacklist to 23..29 (7 numbers), and
		// C's ID space, which lies wholly inside 30..45, is gone.
		assertEquals("[[8, 2, 2], [23, 7, 7]]", idSpaces());
	}

	@Test
	public void systemWideBlacklistTrimsTheRulesOfEveryResource() throws Exception {
		int other = createResource("567568.2", "other");
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"), rule(other, "OTHER", 0, 1, "0", "999"),
				rule(resourceId, "HIGH", 0, 1, "2000", "2999"));
		createTags("shipping", "SEQ", 10);
		createTags("other", "OTHER", 20);
		createTags("shipping", "HIGH", 30);
		// Resource id -1, as used for system-wide rules; the rule is not tied to the shipping
		// resource.
		Rule blacklist = rule(-1, "BL", 1, 0, "500", "599");
		blacklist.setSysWideRule(true);
		create(blacklist);
		// SEQ and OTHER are both cut to 0..499, keeping 500 - 10 and 500 - 20 available; HIGH
		// (2000..2999) does not overlap 500..599 and keeps 1000 - 30.
		assertEquals("[[0, 500, 490], [0, 500, 480], [2000, 1000, 970]]", idSpaces());
	}

	@Test
	public void randomBlacklistSwapsFreeIdsOutOfParentAndChildBlocks() throws Exception {
		create(rule(resourceId, "RND", 0, 0, "0", "99999"), rule(resourceId, "ALL", 0, 0, "200000", "299999"));
		long request = createTags("RND", 10);
		// The set is sorted, so first is the lowest number the request received.
		long first = numbers(request).iterator().next();
		unconfirm(request);
		// first is free in the child block, the rest of the range is mostly free in the parent
		long from = Math.min(first, 900);
		create(rule(resourceId, "BL1", 1, 0, Long.toString(from), Long.toString(from + 99)));
		assertEquals("[[100]]", table("SELECT SUM(UPPER_INDEX - LOWER_INDEX + 1) FROM SERIALID.SERIALID_INVENTORY"
				+ " WHERE AVAILABLE = -1 AND STATE = -1"));
		// 900 = 1000 - 100, so the request takes every number of 0..999 outside the blacklist.
		assertEquals(range(0, 999, from, from + 99), numbers(createTags("RND", 900)));

		// a blacklist over all free ids of ALL's parent and child and past them ends the ID space there
		unconfirm(createTags("ALL", 10));
		create(rule(resourceId, "BL2", 1, 0, "200000", "201099"));
		// IDSPACE_ID 2 is ALL's, the second ID space created in this test; the bounds shown here
		// are offsets within it, not absolute numbers.
		assertEquals("[[0, 9, -1, -1], [0, 999, 0, 3], [10, 999, -1, -1]]", table("SELECT LOWER_INDEX, UPPER_INDEX,"
				+ " AVAILABLE, STATE FROM SERIALID.SERIALID_INVENTORY WHERE IDSPACE_ID = 2 ORDER BY LOWER_INDEX, UPPER_INDEX"));
		assertEquals("[200000, 1000, 0]", Arrays.toString(rows("SELECT START_ID, QUANTITY, AVAILABLE FROM"
				+ " SERIALID.IDSPACE WHERE IDSPACE_ID = 2").get(0)));
		// The next ID space starts after the blacklist end 201099, so all 1000 numbers fall in
		// 201100..202099.
		for (long number : numbers(createTags("ALL", 1000))) {
			assertEquals(true, number >= 201100 && number <= 202099);
		}
	}

	@Test
	public void blacklistOverHandedOutNumbersIsRefused() throws Exception {
		create(rule(resourceId, "SEQ", 0, 1, "0", "999"), rule(resourceId, "RND", 0, 0, "1000", "99999"));
		// 0..9 are confirmed, and 10..19 from the next request are handed out but not confirmed;
		// the blacklists below hit 5 and 12 respectively.
		confirm(createTags("SEQ", 10));
		createTags("SEQ", 10);
		long confirmed = createTags("RND", 10);
		confirm(confirmed);
		String handedOut = Long.toString(numbers(confirmed).iterator().next());
		String before = idSpaces() + blocks();
		refuses(ImplementationException.class, () -> create(rule(resourceId, "BL", 1, 0, "5", "5")));
		refuses(ImplementationException.class, () -> create(rule(resourceId, "BL", 1, 0, "12", "12")));
		// A single random number that was handed out and confirmed is refused with a different
		// exception from the sequential cases.
		refuses(RuleValidationException.class, () -> create(rule(resourceId, "BL", 1, 0, handedOut, handedOut)));
		// The refused creations leave ID spaces and blocks exactly as they were.
		assertEquals(before, idSpaces() + blocks());
		refuses(RuleNotFoundException.class, () -> new RulesManager().getRule("BL"));
	}

	@Test
	public void nextIdSpaceSkipsBlacklists() throws Exception {
		// BL2 and BL3 overlap, and together with BL4 they cover 20..39; BL5 covers all of SMALL
		// (1000..1009).
		create(rule(resourceId, "SEQ", 0, 1, "0", "99"), rule(resourceId, "SMALL", 0, 1, "1000", "1009"),
				rule(resourceId, "BL1", 1, 0, "0", "9"), rule(resourceId, "BL2", 1, 0, "20", "29"),
				rule(resourceId, "BL3", 1, 0, "25", "34"), rule(resourceId, "BL4", 1, 0, "35", "39"),
				rule(resourceId, "BL5", 1, 0, "995", "1020"));
		// 10..19 is too small: it stays as a free block and the next ID space starts after 20..39
		assertEquals(range(40, 54), numbers(createTags("SEQ", 15)));
		assertEquals(range(10, 19), numbers(createTags("SEQ", 10)));
		// The second ID space is 40..99 (60 numbers) with 60 - 15 = 45 left; the first was cut to
		// 10..19 and is used up.
		assertEquals("[[10, 10, 0], [40, 60, 45]]", idSpaces());
		// 50 is more than the 45 left, and SMALL has no number outside BL5; the ID spaces must not
		// change when a request is refused.
		refuses(IDSpaceNotAvailableException.class, () -> createTags("SEQ", 50));
		refuses(IDSpaceNotAvailableException.class, () -> createTags("SMALL", 1));
		assertEquals("[[10, 10, 0], [40, 60, 45]]", idSpaces());
	}

	@Test
	public void sampleBlacklistRunCommits() throws Exception {
		// as after the README's example: the first tag request of a random rule opened ID space 1
		// and parent block 1; rolled back, so none of 8..11 is handed out
		create(rule(resourceId, "RND", 0, 0, "0", "99999"));
		unconfirm(createTags("RND", 5));
		RandomAllocImpl.main(new String[0]);
		// Closing the connection after main makes later calls open a fresh one.
		DatasourceFactory.getConnection().close();
		// main is a program of its own: its pending updates must not reach a later blacklist of this JVM
		RandomAllocImpl.getBlackListImpl();
		RandomAllocImpl.getBlackListImpl();
		// Only 8..11, the four numbers of the rolled-back request, are quarantined.
		assertEquals("[[4]]", table("SELECT SUM(UPPER_INDEX - LOWER_INDEX + 1) FROM SERIALID.SERIALID_INVENTORY"
				+ " WHERE AVAILABLE = -1 AND STATE = -1"));
		// 996 = 1000 - 4, so the first ID space is used up apart from 8..11, and the next 1000
		// come from 1000..1999.
		assertEquals(range(0, 999, 8, 11), numbers(createTags("RND", 996)));
		assertEquals(range(1000, 1999), numbers(createTags("RND", 1000)));
	}
}
