package com.ibm.ts.snm.common.model;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.numbermanager.IDSpace;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Reads and writes the ID spaces of rules.
 */
public class IDSpaceMangerImpl {

	private static final IDSpaceMangerImpl manager = new IDSpaceMangerImpl();

	private IDSpaceMangerImpl() {
	}

	public static IDSpaceMangerImpl getIDSpaceManager() {
		return manager;
	}

	/** The rule's current ID space, or null. */
	public IDSpace getCurrentIDSpace(Rule rule) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}

	/** Updates quantity and available, and the start unless newStart is null. */
	public void updateIDSpace(int idSpaceId, String newStart, long quantity, long available) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}

	public void deleteIDSpace(int idSpaceId) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}
}
