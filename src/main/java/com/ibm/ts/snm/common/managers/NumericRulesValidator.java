package com.ibm.ts.snm.common.managers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.enumerator.DecimalEnumerator;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.DuplicateRuleNameException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RuleValidationException;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Rule checks of an encoding whose serials are numeric ids from 0 to a largest serial.
 */
class NumericRulesValidator implements IRulesValidator {

	/**
	 * Used only in the texts of messages 46060 and 46061.
	 */
	private final String encoding;

	private final long maxSerial;

	/** Number of digits of the largest serial: varyLength pads to it. */
	private final int width;

	NumericRulesValidator(String encoding, long maxSerial) {
		this.encoding = encoding;
		this.maxSerial = maxSerial;
		// The number of digits of maxSerial; for example, a maxSerial of 999999 gives a width of
		// 6.
		this.width = Long.toString(maxSerial).length();
	}

	/**
	 * Refuses a blank name, an unknown rule type, an id type other than numeric, a normal rule
	 * whose allocation type is neither random nor sequential, a start or end that is missing, not
	 * a numeric id without leading zeros or past the encoding's largest serial, and a start after
	 * the end. A new rule (not isUpdate) must also have a name no rule has.
	 */
	public void validate(Rule rule, boolean isUpdate) throws RuleValidationException, ImplementationException,
			DatabaseException {
		String name = rule.getRule_name();
		// The text "null", in any case and with surrounding blanks, is refused like a missing
		// name.
		if (name == null || name.trim().length() == 0 || "null".equalsIgnoreCase(name.trim())) {
			throw refusal(RFIDICMessages.getMessage(46042));
		}
		// Only rule types 0, 1 and 2 exist; 0 is a normal rule and 1 a blacklist.
		if (rule.getRule_type() < 0 || rule.getRule_type() > 2) {
			throw refusal(RFIDICMessages.getMessage(46063, Integer.toString(rule.getRule_type())));
		}
		if (rule.getIdtype() != SIDEnumerator.NUMERIC_ID_TYPE) {
			throw refusal(RFIDICMessages.getMessage(46060, Integer.toString(rule.getIdtype()), encoding));
		}
		// Only a normal rule must be random or sequential; rules of types 1 and 2 may carry any
		// allocation type.
		if (rule.getRule_type() == 0 && rule.getAllocation_type() != 0 && rule.getAllocation_type() != 1) {
			throw refusal(RFIDICMessages.getMessage(45001, Integer.toString(rule.getAllocation_type())));
		}
		String start = rule.getStart_id();
		String end = rule.getEnd_id();
		// The blank check comes first, so a missing id gets message 46062 and not checkSerial's
		// 46048.
		if (start == null || end == null || start.trim().length() == 0 || end.trim().length() == 0) {
			throw refusal(RFIDICMessages.getMessage(46062, start, end));
		}
		checkSerial(start);
		checkSerial(end);
		// Both ids have passed checkSerial, so each is digits without leading zeros and within
		// maxSerial.
		if (DecimalEnumerator.getInstance().compare(start, end) > 0) {
			throw refusal(RFIDICMessages.getMessage(46062, start, end));
		}
		// Comes last, so a rule that fails an earlier check never queries the database.
		if (!isUpdate && isNameTaken(name)) {
			IMessage message = RFIDICMessages.getMessage(46003, name);
			throw new DuplicateRuleNameException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
	}

	/** Refuses an id that is not decimal digits without leading zeros or is past the largest serial. */
	private void checkSerial(String id) throws RuleValidationException {
		// A lone "0" is accepted, while "007" is refused for its leading zeros.
		if (!DecimalEnumerator.isDigits(id) || (id.length() > 1 && id.charAt(0) == '0')) {
			throw refusal(RFIDICMessages.getMessage(46048, id));
		}
		// The length test comes first. With a width of 6, "1000000" is refused on length alone,
		// and "999999" passes.
		if (id.length() > width || Long.parseLong(id) > maxSerial) {
			throw refusal(RFIDICMessages.getMessage(46061, id, encoding, Long.toString(maxSerial)));
		}
	}

	private boolean isNameTaken(String name) throws DatabaseException {
		ParametrizedQuery query = DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(
				"SELECT COUNT(*) FROM SERIALID.SID_RULE WHERE RULE_NAME = ?");
		// The name is trimmed and upper-cased, so only a stored name equal to that form counts as
		// taken.
		List rows = (List) query.run(new ArrayListHandler(), new Object[] { name.trim().toUpperCase() });
		// COUNT(*) always gives one row holding one column.
		return DBUtil.toInt(((Object[]) rows.get(0))[0]) > 0;
	}

	/**
	 * Refuses a priority that a rule of the same group (resource, allocation type, id type,
	 * encoding and rule type) other than this one already has.
	 */
	public void checkExistingPriorities(Rule rule, List rules) throws RuleValidationException {
		// With no list, or a priority below 1, there is nothing to clash, so no check is made.
		if (rules == null || rule.getPriority() < 1) {
			return;
		}
		for (Iterator iter = rules.iterator(); iter.hasNext();) {
			Rule other = (Rule) iter.next();
			// The rule itself is skipped, so an update does not clash with its own stored copy.
			// Encodings are compared ignoring case, and a rule with a null encoding never clashes.
			if (!isSameRule(rule, other) && other.getPriority() == rule.getPriority()
					&& other.getResource_id() == rule.getResource_id()
					&& other.getAllocation_type() == rule.getAllocation_type()
					&& other.getIdtype() == rule.getIdtype() && other.getRule_type() == rule.getRule_type()
					&& other.getEncoding_type() != null && other.getEncoding_type().equalsIgnoreCase(rule.getEncoding_type())) {
				throw refusal(RFIDICMessages.getMessage(46022, rule.getRule_name(), other.getRule_name()));
			}
		}
	}

	/** Refuses a rule whose range overlaps that of one of the rules (see getOverlappingRules). */
	public boolean isNoOverlapFound(Rule rule, List rules) throws RuleValidationException {
		List overlapping;
		try {
			overlapping = getOverlappingRules(rule, rules);
		} catch (ImplementationException e) {
			// Keeps the message, description and suggestion, only changing the type to
			// RuleValidationException.
			throw new RuleValidationException(e.getMessage(), e.getDescription(), e.getSuggestion());
		}
		if (!overlapping.isEmpty()) {
			StringBuffer names = new StringBuffer();
			for (Iterator iter = overlapping.iterator(); iter.hasNext();) {
				// The names are joined with commas, for example "A(1-5), B(8-9)".
				names.append(names.length() == 0 ? "" : ", ").append(iter.next());
			}
			throw refusal(RFIDICMessages.getMessage(46040, rule.getRule_name(), names.toString()));
		}
		// Only returns true; an overlap always throws.
		return true;
	}

	/**
	 * The rules, other than this one and blacklists, of the same id type whose range shares ids
	 * with the rule's, each as "RULENAME(start-end)".
	 */
	public List getOverlappingRules(Rule rule, List rules) throws ImplementationException {
		List overlapping = new ArrayList();
		if (rules == null) {
			return overlapping;
		}
		for (Iterator iter = rules.iterator(); iter.hasNext();) {
			Rule other = (Rule) iter.next();
			// Blacklists (type 1) never count as overlapping, and a rule missing a start or end is
			// skipped.
			if (other.getRule_type() != 1 && !isSameRule(rule, other) && other.getIdtype() == rule.getIdtype()
					&& other.getStart_id() != null && other.getEnd_id() != null
					&& !checkNoOverlap(rule.getStart_id(), rule.getEnd_id(), other.getStart_id(), other.getEnd_id())) {
				overlapping.add(other.getRule_name() + "(" + other.getStart_id() + "-" + other.getEnd_id() + ")");
			}
		}
		return overlapping;
	}

	private boolean isSameRule(Rule rule, Rule other) {
		// A rule with id -1 or below is matched only by being the same object or by its name,
		// ignoring case.
		return rule == other || (rule.getRule_id() > -1 && rule.getRule_id() == other.getRule_id())
				|| (rule.getRule_name() != null && rule.getRule_name().equalsIgnoreCase(other.getRule_name()));
	}

	/** True when start1..end1 and start2..end2 share no id. */
	public boolean checkNoOverlap(String start1, String end1, String start2, String end2)
			throws ImplementationException {
		// Both ranges include their ends: 1-5 and 6-9 share no id, while 1-5 and 5-9 share 5.
		return compare(end1, start2) < 0 || compare(end2, start1) < 0;
	}

	private int compare(String a, String b) throws OutOfBoundsException {
		// Padding makes string order match number order: with a width of 3, "9" and "10" compare
		// as "009" and "010".
		return DecimalEnumerator.getInstance().compare(varyLength(a), varyLength(b));
	}

	/**
	 * The id without leading zeros, left-padded with zeros to the digits of the largest serial,
	 * so that String and collator order are id order; a longer id is returned unpadded.
	 * @throws OutOfBoundsException when id is not decimal digits
	 */
	public String varyLength(String id) throws OutOfBoundsException {
		if (!DecimalEnumerator.isDigits(id)) {
			IMessage message = RFIDICMessages.getMessage(46048, id);
			throw new OutOfBoundsException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
		}
		int first = 0;
		// Stops at the last digit, so "000" becomes "0" rather than empty.
		while (first < id.length() - 1 && id.charAt(first) == '0') {
			first++;
		}
		StringBuffer padded = new StringBuffer();
		// With a width of 6, "0042" becomes "000042"; an id that is already width digits or longer
		// gets no zeros.
		for (int i = id.length() - first; i < width; i++) {
			padded.append('0');
		}
		return padded.append(id.substring(first)).toString();
	}

	private RuleValidationException refusal(IMessage message) {
		return new RuleValidationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}
}
