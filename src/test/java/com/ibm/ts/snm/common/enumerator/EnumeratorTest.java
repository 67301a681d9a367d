/*
 * Checks numeric serial-ID helpers on rules built in memory, with no database. The tests cover
 * next, previous and nth numbers and range sizes from the enumerator, and the order of IDs padded
 * by a validator's varyLength under the rule comparator's collator. They also cover clipping a
 * blacklist to a rule with RangeChecker and mapping a blacklist onto a rule's encoding with
 * RuleUtil.
 */
package com.ibm.ts.snm.common.enumerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.IRulesValidator;
import com.ibm.ts.snm.common.managers.RuleValidatorFactory;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RuleComparator;
import com.ibm.ts.snm.common.utils.RuleUtil;

public class EnumeratorTest {

	/**
	 * Fixes allocation type 1, idtype 0, encoding SSCC-96 and resource 3, so a test varies only
	 * name, rule type and bounds.
	 */
	private static Rule rule(String name, int type, String start, String end) {
		Rule rule = new Rule();
		rule.setRule_name(name);
		rule.setRule_type(type);
		rule.setAllocation_type(1);
		rule.setIdtype(0);
		rule.setEncoding_type("SSCC-96");
		rule.setResource_id(3);
		rule.setStart_id(start);
		rule.setEnd_id(end);
		return rule;
	}

	private static IRulesValidator validator(String encoding) throws Exception {
		return RuleValidatorFactory.getRuleValidatorFactory().getRuleValidator(encoding);
	}

	@Test
	public void numericIdArithmetic() throws Exception {
		Rule idTypeOnly = new Rule();
		idTypeOnly.setIdtype(0);
		// Only idtype is set on this rule, and the enumerator is picked from it; the assertions
		// below show decimal arithmetic on string IDs.
		IEnumerator e = SIDEnumerator.getEnumerator(idTypeOnly);
		// 995 plus 5 carries into a fourth digit, and the result has no padding: "1000".
		assertEquals("1000", e.getNthNumber("995", idTypeOnly, 5));
		assertEquals("10", e.getNextNumber("9", idTypeOnly));
		assertEquals("99", e.getPrevNumber("100", idTypeOnly));
		// Both ends count: 8, 9, 10 and 11 make 4.
		assertEquals(4, e.getRangeSize("8", "11", idTypeOnly));
		// Each offset is added to the base 10, and each result keeps its offset's position: 3, 0,
		// 2 give 13, 10, 12.
		assertArrayEquals(new String[] { "13", "10", "12" }, e.getNumbers("10", idTypeOnly, new int[] { 3, 0, 2 }, 0, 2));
		// "0" has no predecessor and "12a" is not a number, so either input must raise
		// OutOfBoundsException.
		for (String bad : new String[] { "0", "12a" }) {
			try {
				e.getPrevNumber(bad, idTypeOnly);
				fail(bad);
			} catch (OutOfBoundsException expected) {
			}
		}
	}

	@Test
	public void collatorAndVaryLengthGiveIdOrder() throws Exception {
		Collator collator = RuleComparator.getRuleComparator().getComparator();
		IRulesValidator v = validator("sgtin-96");
		// The IDs are in numeric order; plain string order would put "10" before "8" and "100"
		// before "99".
		List ids = Arrays.asList("0", "8", "9", "10", "99", "100", "274877906943");
		TreeMap padded = new TreeMap();
		List shuffled = new ArrayList(ids);
		// Shuffling first means the map's order can come only from the padded keys, not from
		// insertion order.
		Collections.shuffle(shuffled);
		for (Object id : shuffled) {
			padded.put(v.varyLength((String) id), id);
		}
		// TreeMap sorts its String keys by natural order, so getting ids back in numeric order
		// shows that varyLength pads in a way that makes string order match numeric order.
		assertEquals(ids, new ArrayList(padded.values()));
		for (int i = 1; i < ids.size(); i++) {
			String lower = (String) ids.get(i - 1);
			String higher = (String) ids.get(i);
			assertTrue(collator.compare(v.varyLength(lower), v.varyLength(higher)) < 0);
			// The collator must also order raw, unpadded IDs numerically, for example "10" after
			// "9".
			assertTrue(collator.compare(higher, lower) > 0);
		}
	}

	@Test
	public void narrowRangeClipsToTheRule() throws Exception {
		Rule idTypeOnly = new Rule();
		idTypeOnly.setIdtype(0);
		Rule bl = rule("BL", 1, "8", "11");
		RangeChecker rc = new RangeChecker();
		HashMap expected = new HashMap();
		expected.put("8", "11");
		// A rule with no bounds leaves the blacklist whole, returned as a one-entry map from start
		// to end.
		assertEquals(expected, rc.narrowRange("8", "11", bl, idTypeOnly));
		expected.clear();
		expected.put("9", "10");
		// A rule of 9..10 inside the blacklist 8..11 gives the intersection 9..10.
		assertEquals(expected, rc.narrowRange("8", "11", bl, rule("R", 0, "9", "10")));
		// 12..100 does not touch 8..11, so there is no map at all.
		assertNull(rc.narrowRange("8", "11", bl, rule("R", 0, "12", "100")));
	}

	@Test
	public void equivalentBlacklistInTheRulesEncoding() throws Exception {
		// The blacklist is in SGTIN-96 and ends beyond ten digits, while the rule from the helper
		// is in SSCC-96.
		Rule bl = rule("BL", 1, "9999999990", "20000000000");
		bl.setEncoding_type("SGTIN-96");
		Rule equivalent = RuleUtil.getEquivalentBLRule(rule("R", 0, "0", "10"), bl);
		assertEquals("SSCC-96", equivalent.getEncoding_type());
		assertEquals("9999999990", equivalent.getStart_id());
		// The equivalent rule's end is clipped to 9999999999; the next assertion shows that bl
		// itself keeps its own end.
		assertEquals("9999999999", equivalent.getEnd_id());
		assertEquals("20000000000", bl.getEnd_id());
		bl.setStart_id("10000000000");
		assertEquals("", RuleUtil.getEquivalentBLRule(rule("R", 0, "0", "10"), bl).getStart_id());
		// The blacklist 5..20 and the range 0..6 overlap in 5..6, returned as a list of start and
		// end.
		assertEquals(Arrays.asList("5", "6"),
				RuleUtil.getOverLappingRange(rule("BL", 1, "5", "20"), "0", "6", SIDEnumerator.getEnumerator(bl), null));
	}
}
