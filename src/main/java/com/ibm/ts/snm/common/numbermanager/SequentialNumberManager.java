package com.ibm.ts.snm.common.numbermanager;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RandomSerialIdRetrievalNotSupportedException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Hands out the numbers of sequential rules. A request is one run of consecutive numbers of one
 * ID space, REQUEST.LOWER_INDEX to UPPER_INDEX as offsets from its start. It takes a free block
 * of numbers given back earlier when one is large enough (chosen by the rule's allocation
 * strategy as block type), else the next unused numbers of the rule's current ID space; when
 * those are too few they become a free block and the rule's next ID space is opened. Rolled back
 * and returned numbers become free blocks (STATE 1 and 2).
 */
public class SequentialNumberManager extends AbstractNumberManager {

	public SequentialNumberManager(String encodingFormat) {
		super(encodingFormat);
	}

	protected void allocate(Rule rule, int quantity, RequestBean request) throws DatabaseException,
			ImplementationException, ParseException {
		// Free blocks are searched with the rule's allocation strategy as block type.
		InventoryBlockManager blockManager = new InventoryBlockManager(rule.getAllocation_strategy());
		IDSpaceMangerImpl idSpaceManager = IDSpaceMangerImpl.getIDSpaceManager();
		// This may be null; the loop then opens the first ID space through createNextIDSpace.
		IDSpace idSpace = idSpaceManager.getCurrentIDSpace(rule);
		// Each pass either returns, empties the current ID space, or opens the next one. The loop
		// ends only when a free block or an ID space covers the quantity.
		while (true) {
			// Free blocks are used before fresh numbers of the current ID space.
			Block block = blockManager.findFreeBlock(rule, quantity);
			if (block != null) {
				// The lower limit is read before the block goes to takeFromFreeBlock, which may
				// change it.
				setRange(request, block.getIdSpaceId(), block.getLowerLimit(), quantity);
				blockManager.takeFromFreeBlock(block, quantity);
				return;
			}
			if (idSpace != null && idSpace.getAvailable() > 0) {
				// This is the offset of the first unused number. Quantity 1000 with 300 available
				// gives 700, so a request of 200 gets 700 to 899 and leaves 100 available.
				long used = idSpace.getQuantity() - idSpace.getAvailable();
				if (idSpace.getAvailable() >= quantity) {
					setRange(request, idSpace.getIdSpaceId(), used, quantity);
					idSpaceManager.updateIDSpace(idSpace.getIdSpaceId(), null, idSpace.getQuantity(), idSpace
							.getAvailable()
							- quantity);
					return;
				}
				// Too few numbers are left at the end: they stay usable as a free block.
				blockManager.addFreeRange(idSpace.getIdSpaceId(), 0, used, idSpace.getQuantity() - 1,
						InventoryBlockManager.FREE);
				// The range is used to quantity - 1, e.g. 700 to 999, which leaves nothing
				// available in the store.
				idSpaceManager.updateIDSpace(idSpace.getIdSpaceId(), null, idSpace.getQuantity(), 0);
				// The local copy must match the store so the next pass takes the else branch and
				// opens a new ID space.
				idSpace.setAvailable(0);
			} else {
				idSpace = idSpaceManager.createNextIDSpace(rule, idSpace);
			}
		}
	}

	protected void release(RequestBean request) throws DatabaseException {
		// Released ranges always go to the best-fit block type as FREE, whatever the rule's
		// strategy.
		new InventoryBlockManager(ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).addFreeRange(request.getIdSpaceId(), 0,
				request.getLowerIndex(), request.getUpperIndex(), InventoryBlockManager.FREE);
	}

	protected String[] getNumbers(Rule rule, RequestBean request) throws DatabaseException, ImplementationException {
		// The offsets count from the ID space start, which is why the space must still exist.
		return SIDEnumerator.getEnumerator(rule).getNumbers(getIDSpace(request).getStart(), rule,
				request.getLowerIndex(), request.getUpperIndex());
	}

	/** The first and the last number of the request. */
	public String[] getNumberRange(RequestBean request) throws RandomSerialIdRetrievalNotSupportedException,
			ImplementationException {
		Rule rule = getRule(request);
		IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);
		try {
			String start = getIDSpace(request).getStart();
			return new String[] { enumerator.getNthNumber(start, rule, request.getLowerIndex()),
					enumerator.getNthNumber(start, rule, request.getUpperIndex()) };
		} catch (DatabaseException e) {
			// A database failure is reported as message 45073.
			throw failure(45073, e);
		}
	}

	protected NumberReturn startReturn(Rule rule) {
		return new SequentialReturn(rule.getRule_id());
	}

	private IDSpace getIDSpace(RequestBean request) throws DatabaseException, ImplementationException {
		IDSpace idSpace = IDSpaceMangerImpl.getIDSpaceManager().getIDSpace(request.getIdSpaceId());
		if (idSpace == null) {
			IMessage message = RFIDICMessages.getMessage(45074, Long.toString(request.getRequestId()));
			throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		}
		return idSpace;
	}

	private void setRange(RequestBean request, int idSpaceId, long lower, int quantity) {
		request.setIdSpaceId(idSpaceId);
		request.setLowerIndex(lower);
		// Inclusive upper offset: lower 700 with quantity 200 gives 899.
		request.setUpperIndex(lower + quantity - 1);
	}

	/**
	 * A return on sequential ID spaces: a number is handed out when it lies before the unused end
	 * of its ID space and in no inventory block; its latest pending or confirmed request tells
	 * whether it is confirmed.
	 */
	private class SequentialReturn extends NumberReturn {

		private final int ruleId;

		/** ID space id vs. the offsets taken back. */
		private final Map taken = new HashMap();

		private final Map blocksOfIdSpace = new HashMap();

		private final Map requestsOfIdSpace = new HashMap();

		SequentialReturn(int ruleId) {
			this.ruleId = ruleId;
		}

		/**
		 * Returns null when the offset is accepted for return, else a reason code. Only confirmed
		 * offsets are collected.
		 */
		String check(IDSpace idSpace, long offset) throws DatabaseException {
			Integer key = Integer.valueOf(idSpace.getIdSpaceId());
			TreeSet offsets = (TreeSet) taken.get(key);
			// An offset repeated within one return is accepted again without lookups; the set
			// keeps it once.
			if (offsets != null && offsets.contains(Long.valueOf(offset))) {
				return null;
			}
			// Offsets at or after the unused end were never handed out.
			if (offset >= idSpace.getQuantity() - idSpace.getAvailable()) {
				return NOT_ISSUED;
			}
			// Blocks are loaded once per ID space per return. They do not include offsets taken in
			// this return, which are written only by finish.
			List blocks = (List) blocksOfIdSpace.get(key);
			if (blocks == null) {
				blocks = new InventoryBlockManager(ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE).getBlocks(idSpace
						.getIdSpaceId(), 0);
				blocksOfIdSpace.put(key, blocks);
			}
			for (Iterator iter = blocks.iterator(); iter.hasNext();) {
				Block block = (Block) iter.next();
				if (block.getLowerLimit() <= offset && offset <= block.getUpperLimit()) {
					return NOT_ISSUED;
				}
			}
			List requests = (List) requestsOfIdSpace.get(key);
			if (requests == null) {
				// PAGE_ID is matched against the ID space id. Only pending (0) and confirmed (1)
				// requests are loaded, once per ID space.
				requests = getRequests("RULE_ID = ? AND PAGE_ID = ? AND STATE IN (?, ?)", new Object[] {
						Integer.valueOf(ruleId), key, Integer.valueOf(0), Integer.valueOf(1) });
				requestsOfIdSpace.put(key, requests);
			}
			// -1 means no matching request. When several rows match, the last row in the returned
			// order decides.
			int state = -1;
			for (Iterator iter = requests.iterator(); iter.hasNext();) {
				Object[] col = (Object[]) iter.next();
				// Rows are read as state in col[1], lower offset in col[2] and upper offset in
				// col[3], both inclusive.
				if (DBUtil.toLong(col[2]) <= offset && offset <= DBUtil.toLong(col[3])) {
					state = DBUtil.toInt(col[1]);
				}
			}
			if (state == 0) {
				return NOT_CONFIRMED;
			} else if (state != 1) {
				return NOT_ISSUED;
			}
			if (offsets == null) {
				offsets = new TreeSet();
				taken.put(key, offsets);
			}
			offsets.add(Long.valueOf(offset));
			return null;
		}

		/**
		 * Writes the collected offsets of each ID space as RETURNED blocks. Nothing reaches the
		 * store before this call.
		 */
		void finish() throws DatabaseException {
			InventoryBlockManager blockManager = new InventoryBlockManager(ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE);
			for (Iterator iter = taken.keySet().iterator(); iter.hasNext();) {
				Integer idSpaceId = (Integer) iter.next();
				long[][] runs = toRuns((TreeSet) taken.get(idSpaceId));
				for (int i = 0; i < runs.length; i++) {
					blockManager.addFreeRange(idSpaceId.intValue(), 0, runs[i][0], runs[i][1],
							InventoryBlockManager.RETURNED);
				}
			}
		}
	}
}
