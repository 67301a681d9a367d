package com.ibm.ts.snm.common.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.IDSpaceNotAvailableException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.InvalidRangeException;
import com.ibm.ts.snm.common.numbermanager.IDSpace;
import com.ibm.ts.snm.common.rulemanager.BlackListManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Reads and writes the ID spaces of rules. A rule has its own ID spaces on each resource it hands
 * out numbers for (a system-wide rule on every requesting resource); the current one is the
 * latest. STATE is 0 while an ID space is current and 1 once a later one has been opened.
 */
public class IDSpaceMangerImpl {

	private static final IDSpaceMangerImpl manager = new IDSpaceMangerImpl();

	private static final String COLUMNS = "SELECT IDS.IDSPACE_ID, IDS.START_ID, IDS.QUANTITY, IDS.AVAILABLE FROM SERIALID.IDSPACE IDS";

	private IDSpaceMangerImpl() {
	}

	public static IDSpaceMangerImpl getIDSpaceManager() {
		return manager;
	}

	/** The rule's current ID space on the rule's resource, or null. */
	public IDSpace getCurrentIDSpace(Rule rule) throws DatabaseException {
		// Descending id puts the latest, and so the current, space first.
		List idSpaces = query(COLUMNS + " WHERE IDS.RULE_ID = ? AND IDS.RESOURCE_ID = ? ORDER BY IDS.IDSPACE_ID DESC",
				new Object[] { Integer.valueOf(rule.getRule_id()), Integer.valueOf(rule.getResource_id()) });
		return idSpaces.isEmpty() ? null : (IDSpace) idSpaces.get(0);
	}

	/** The ID space with the given id, or null. */
	public IDSpace getIDSpace(int idSpaceId) throws DatabaseException {
		List idSpaces = query(COLUMNS + " WHERE IDS.IDSPACE_ID = ?", new Object[] { Integer.valueOf(idSpaceId) });
		return idSpaces.isEmpty() ? null : (IDSpace) idSpaces.get(0);
	}

	/** The ID spaces of the rule on the resources with the given identifier (any case), oldest first. */
	public List getIDSpaces(int ruleId, String resourceIdentifier) throws DatabaseException {
		// Identifiers match case-insensitively, so resources differing only in case all contribute
		// spaces.
		return query(COLUMNS + ", SERIALID.SID_RESOURCE RES WHERE IDS.RESOURCE_ID = RES.RESOURCE_ID"
				+ " AND IDS.RULE_ID = ? AND UPPER(RES.RESOURCE_IDENTIFIER) = UPPER(?) ORDER BY IDS.IDSPACE_ID",
				new Object[] { Integer.valueOf(ruleId), resourceIdentifier });
	}

	/**
	 * Opens the rule's next ID space on the rule's resource: the rest of the rule's range after
	 * current (all of it when current is null) up to the next blacklist, as
	 * BlackListManager.getNextIdSpace gives it. All of it is available.
	 * @throws IDSpaceNotAvailableException when the rule has no numbers left
	 */
	public IDSpace createNextIDSpace(Rule rule, IDSpace current) throws DatabaseException, ImplementationException,
			ParseException, InvalidRangeException {
		IDSpace idSpace = new BlackListManager().getNextIdSpace(rule, current);
		// A quantity of 0 or less means nothing of the rule's range is left after current, or the
		// rest is blacklisted.
		if (idSpace.getQuantity() <= 0) {
			IMessage message = RFIDICMessages.getMessage(46018, rule.getRule_name());
			throw new IDSpaceNotAvailableException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
		PreparedStmtFactory psf = DatasourceFactory.getConnection().getPreparedStmtFactory();
		// The previous space gets STATE 1 before the new one is inserted with STATE 0.
		if (current != null) {
			psf.createPreparedStatement("UPDATE SERIALID.IDSPACE SET STATE = ? WHERE IDSPACE_ID = ?").update(
					new Object[] { Integer.valueOf(1), Integer.valueOf(current.getIdSpaceId()) });
		}
		// Insert order: rule, resource, start, quantity, state, available.
		ParametrizedQuery insert = psf.getInsertGeneratedKeyStatement("SERIALID.IDSPACE");
		// The generated key becomes the id, so the returned space can be updated or deleted by id.
		idSpace.setIdSpaceId(insert.insertAndReturnGenKey(new Object[] { Integer.valueOf(rule.getRule_id()),
				Integer.valueOf(rule.getResource_id()), idSpace.getStart(), Long.valueOf(idSpace.getQuantity()),
				Integer.valueOf(0), Long.valueOf(idSpace.getAvailable()) }));
		return idSpace;
	}

	/** Updates quantity and available, and the start unless newStart is null. */
	public void updateIDSpace(int idSpaceId, String newStart, long quantity, long available) throws DatabaseException {
		PreparedStmtFactory psf = DatasourceFactory.getConnection().getPreparedStmtFactory();
		// A null start keeps START_ID as it is.
		if (newStart == null) {
			psf.createPreparedStatement("UPDATE SERIALID.IDSPACE SET QUANTITY = ?, AVAILABLE = ? WHERE IDSPACE_ID = ?")
					.update(new Object[] { Long.valueOf(quantity), Long.valueOf(available), Integer.valueOf(idSpaceId) });
		} else {
			psf.createPreparedStatement(
					"UPDATE SERIALID.IDSPACE SET START_ID = ?, QUANTITY = ?, AVAILABLE = ? WHERE IDSPACE_ID = ?")
					.update(new Object[] { newStart, Long.valueOf(quantity), Long.valueOf(available), Integer.valueOf(idSpaceId) });
		}
	}

	/** Deletes an ID space with its inventory blocks and their random blobs. */
	public void deleteIDSpace(int idSpaceId) throws DatabaseException {
		PreparedStmtFactory psf = DatasourceFactory.getConnection().getPreparedStmtFactory();
		Object[] params = { Integer.valueOf(idSpaceId) };
		// Delete order matters: blobs first, because they are found through the inventory rows,
		// then inventory, then the space. Any other order leaves blobs behind or breaks
		// references.
		psf.createPreparedStatement("DELETE FROM SERIALID.RANDOM_STORE WHERE BLOCK_ID IN"
				+ " (SELECT BLOCK_ID FROM SERIALID.SERIALID_INVENTORY WHERE IDSPACE_ID = ?)").update(params);
		psf.createPreparedStatement("DELETE FROM SERIALID.SERIALID_INVENTORY WHERE IDSPACE_ID = ?").update(params);
		psf.createPreparedStatement("DELETE FROM SERIALID.IDSPACE WHERE IDSPACE_ID = ?").update(params);
	}

	/**
	 * Rows map to IDSpace in column order: id, start, quantity, available.
	 */
	private List query(String sql, Object[] params) throws DatabaseException {
		ParametrizedQuery pstmt = DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(sql);
		List recordList = (List) pstmt.run(new ArrayListHandler(), params);
		List idSpaces = new ArrayList();
		for (Iterator iter = recordList.iterator(); iter.hasNext();) {
			Object[] col = (Object[]) iter.next();
			IDSpace idSpace = new IDSpace();
			idSpace.setIdSpaceId(DBUtil.toInt(col[0]));
			idSpace.setStart((String) col[1]);
			idSpace.setQuantity(DBUtil.toLong(col[2]));
			idSpace.setAvailable(DBUtil.toLong(col[3]));
			idSpaces.add(idSpace);
		}
		return idSpaces;
	}
}
