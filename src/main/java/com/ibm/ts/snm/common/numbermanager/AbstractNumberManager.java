package com.ibm.ts.snm.common.numbermanager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.OutOfBoundsException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestQuantityTooLargeException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestValidationException;
import com.ibm.ts.snm.common.managers.IBlockManager;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.managers.INumberManager;
import com.ibm.ts.snm.common.managers.ITag;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * What the sequential and the random number manager share. A rule hands out numbers from its ID
 * spaces on the requesting resource, one after the other; an allocation, rollback or return
 * locks the rule's row so that no two of them change the same ID spaces at once.
 */
abstract class AbstractNumberManager implements INumberManager {

	/** Reason code of a returned tag whose number is not handed out. */
	static final String NOT_ISSUED = "3";

	/** Reason code of a returned tag whose number is in a request that is not confirmed. */
	static final String NOT_CONFIRMED = "4";

	private static final Logger logger = Logger.getLogger(AbstractNumberManager.class);

	/** The encoding the numbers are for. */
	private final String encodingFormat;

	AbstractNumberManager(String encodingFormat) {
		this.encodingFormat = encodingFormat;
	}

	/**
	 * Reserves quantity numbers of the rule and returns them as a pending request of this
	 * manager's encoding, not yet stored.
	 * @throws RequestQuantityTooLargeException when the rule's range is smaller than quantity
	 * @throws IDSpaceNotAvailableException when the rule has not enough numbers left
	 */
	public RequestBean allocateNumbers(Rule rule, int quantity, String requestSource) throws DatabaseException,
			ImplementationException {
		IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);
		// Zero or negative quantities are rejected before any row is locked.
		if (quantity <= 0) {
			IMessage message = RFIDICMessages.getMessage(45041, Integer.toString(quantity));
			throw new RequestValidationException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
		// Compares against the size of the whole rule from start id to end id. A request that
		// could never fit fails here without taking the lock.
		if (quantity > enumerator.getRangeSize(rule.getStart_id(), rule.getEnd_id(), rule)) {
			IMessage message = RFIDICMessages.getMessage(45072, Integer.toString(quantity), rule.getRule_name());
			throw new RequestQuantityTooLargeException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
		// Locks the rule before reading its free blocks, so two allocations on the same rule run
		// one after the other until the transaction ends.
		lockRule(rule.getRule_id());
		RequestBean request = new RequestBean();
		request.setRuleId(rule.getRule_id());
		// State 0 is pending. Confirmed requests have state 1, as RandomReturn reads them.
		request.setState(0);
		request.setRequestType(rule.getAllocation_type());
		request.setQuantity(quantity);
		request.setRequestSource(requestSource);
		request.setEncodingType(encodingFormat);
		try {
			allocate(rule, quantity, request);
		} catch (ParseException e) {
			// A ParseException from the enumerator's number arithmetic becomes
			// ImplementationException 46008.
			throw failure(46008, e);
		}
		return request;
	}

	/**
	 * Checks that the request is still pending and keeps it locked until the transaction ends,
	 * so that it cannot expire meanwhile.
	 */
	public void confirmAllocation(RequestBean request) throws DatabaseException, ImplementationException {
		DBUtil.lockRequest(request.getRequestId(), 0);
	}

	/** Makes the numbers of a pending request available again. */
	public void rollbackAllocation(RequestBean request) throws DatabaseException, ImplementationException {
		// The request row (still pending) is locked before the rule row. Release runs only while
		// both are held.
		DBUtil.lockRequest(request.getRequestId(), 0);
		lockRule(request.getRuleId());
		release(request);
	}

	/** The numbers of the request, in the order they were handed out. */
	public String[] getNumbers(RequestBean request) throws ImplementationException {
		try {
			return getNumbers(getRule(request), request);
		} catch (DatabaseException e) {
			throw failure(45073, e);
		}
	}

	/**
	 * Takes back the numbers of the tags (ITag) that were handed out in confirmed requests of the
	 * rule, found in the rule's ID spaces on the tag's resource.
	 * @return tag string vs. reason code for the other tags: NOT_CONFIRMED for a number in a
	 *         pending request, NOT_ISSUED for one not handed out
	 */
	public Map returnNumbers(Rule rule, List tags) throws DatabaseException, ImplementationException {
		lockRule(rule.getRule_id());
		IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);
		NumberReturn numberReturn = startReturn(rule);
		Map failures = new HashMap();
		Map idSpacesOfResource = new HashMap();
		for (Iterator iter = tags.iterator(); iter.hasNext();) {
			ITag tag = (ITag) iter.next();
			// Upper-cased so tags that differ only in case share one lookup. A tag with a null
			// resource identifier throws NullPointerException here.
			String resourceKey = tag.getResourceIdentifier().toUpperCase();
			List idSpaces = (List) idSpacesOfResource.get(resourceKey);
			if (idSpaces == null) {
				idSpaces = IDSpaceMangerImpl.getIDSpaceManager().getIDSpaces(rule.getRule_id(), resourceKey);
				idSpacesOfResource.put(resourceKey, idSpaces);
			}
			// Stays NOT_ISSUED when no ID space of the resource holds the number.
			String reason = NOT_ISSUED;
			for (Iterator spaces = idSpaces.iterator(); spaces.hasNext();) {
				IDSpace idSpace = (IDSpace) spaces.next();
				long offset = getOffset(enumerator, rule, idSpace, tag.getSerialNumber());
				// The first ID space that holds the number decides, and later ones are not
				// checked.
				if (offset >= 0) {
					reason = numberReturn.check(idSpace, offset);
					break;
				}
			}
			// Null means taken back, so the tag gets no entry.
			if (reason != null) {
				failures.put(tag.getTagString(), reason);
			}
		}
		// Frees only after every tag is checked, so a tag listed twice is seen by check as already
		// taken back rather than failing.
		numberReturn.finish();
		return failures;
	}

	public IBlockManager getBlockManager(int blockType) {
		return new InventoryBlockManager(blockType);
	}

	/** Sets the ID space, indexes (and positions) of the numbers it reserves on the request. */
	protected abstract void allocate(Rule rule, int quantity, RequestBean request) throws DatabaseException,
			ImplementationException, ParseException;

	/** Makes the numbers of the request free again. */
	protected abstract void release(RequestBean request) throws DatabaseException, ImplementationException;

	protected abstract String[] getNumbers(Rule rule, RequestBean request) throws DatabaseException,
			ImplementationException;

	/** A new return of numbers of the rule for returnNumbers. */
	protected abstract NumberReturn startReturn(Rule rule);

	/** The request's rule. */
	protected Rule getRule(RequestBean request) throws ImplementationException {
		return new RulesManager().getRule(request.getRuleId());
	}

	/** The offset of the id from the ID space start, or -1 when the id lies outside the ID space. */
	protected long getOffset(IEnumerator enumerator, Rule rule, IDSpace idSpace, String id) {
		try {
			// Subtracting one makes the start itself offset 0. Start 100 and id 104 give a range
			// size of 5 and offset 4, which a quantity of 5 (offsets 0 to 4) still holds.
			long offset = enumerator.getRangeSize(idSpace.getStart(), id, rule) - 1;
			return (offset >= 0 && offset < idSpace.getQuantity()) ? offset : -1;
		} catch (OutOfBoundsException e) {
			// Treated like an id outside this ID space.
			return -1;
		}
	}

	/** The REQUEST rows (REQUEST_ID, STATE, LOWER_INDEX, UPPER_INDEX, BLOCK_POSITIONS) matching the condition. */
	protected List getRequests(String condition, Object[] params) throws DatabaseException {
		// The condition is pasted into the SQL. Callers pass fixed text with ? placeholders and
		// the values in params.
		ParametrizedQuery pstmt = DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(
				"SELECT REQUEST_ID, STATE, LOWER_INDEX, UPPER_INDEX, BLOCK_POSITIONS FROM SERIALID.REQUEST WHERE "
						+ condition + " ORDER BY REQUEST_ID");
		return (List) pstmt.run(new ArrayListHandler(), params);
	}

	/** The runs of consecutive values of the set (of Long), each as {first, last}. */
	protected static long[][] toRuns(TreeSet values) {
		List runs = new ArrayList();
		long[] run = null;
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			long value = ((Long) iter.next()).longValue();
			if (run != null && value == run[1] + 1) {
				run[1] = value;
			} else {
				run = new long[] { value, value };
				runs.add(run);
			}
		}
		return (long[][]) runs.toArray(new long[runs.size()][]);
	}

	protected ImplementationException failure(int messageId, Exception e) {
		IMessage message = RFIDICMessages.getMessage(messageId, e.getMessage());
		logger.error(message.getIdAndMessage(), e);
		return new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/**
	 * One call of returnNumbers: checks the numbers one by one, then frees those taken back.
	 */
	protected abstract static class NumberReturn {

		/**
		 * Checks the number at offset of the ID space; a number handed out in a confirmed
		 * request (or already taken back by this return) is taken back.
		 * @return null when it is taken back, else the reason code
		 */
		abstract String check(IDSpace idSpace, long offset) throws DatabaseException, ImplementationException;

		/** Frees the numbers taken back. */
		abstract void finish() throws DatabaseException;
	}

	/** Locks the rule's row until the transaction ends. */
	private void lockRule(int ruleId) throws DatabaseException {
		// The selected rows are thrown away and only the row lock matters. A rule id with no row
		// locks nothing.
		DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(
				"SELECT RULE_ID FROM SERIALID.SID_RULE WHERE RULE_ID = ? FOR UPDATE").run(new ArrayListHandler(),
				new Object[] { Integer.valueOf(ruleId) });
	}
}
