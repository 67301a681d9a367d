package com.ibm.ts.snm.common.numbermanager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.enumerator.RangeChecker;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RandomSerialIdRetrievalNotSupportedException;
import com.ibm.ts.snm.common.managers.IEnumerator;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.Random_Store;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Hands out the numbers of random rules. The used part of an ID space is cut into parent blocks
 * (PARENT_ID 0) of RangeChecker.BLOCK_SIZE numbers from its start, the last one maybe shorter;
 * each has a shuffled blob in the random store: position p stands for the number at offset
 * blob[p] from the parent's first number. A parent hands out its positions in order, so the
 * first width - AVAILABLE positions are used (STATE 0, or 3 once none is left). Positions given
 * back become child blocks (PARENT_ID = the parent, LOWER_INDEX to UPPER_INDEX = positions,
 * STATE 1, or 2 when returned), which are handed out first. A request records its positions in
 * REQUEST.BLOCK_POSITIONS; PAGE_ID, LOWER_INDEX and UPPER_INDEX give the ID space of its first
 * parent and the offsets spanned by its parents there.
 */
public class RandomNumberManager extends AbstractNumberManager {

	/** STATE of a parent with unused positions left. */
	private static final int OPEN = 0;

	/** STATE of a parent without unused positions. */
	private static final int EXHAUSTED = 3;

	public RandomNumberManager(String encodingFormat) {
		super(encodingFormat);
	}

	protected void allocate(Rule rule, int quantity, RequestBean request) throws DatabaseException,
			ImplementationException, ParseException {
		InventoryBlockManager blockManager = new InventoryBlockManager(rule.getAllocation_strategy());
		// Starts with ";" so that every run follows a ";", for example ";7:0-4;9:12-12;". The LIKE
		// in getParentData needs that.
		StringBuffer positions = new StringBuffer(";");
		long remaining = quantity;
		// Positions given back are handed out first, oldest child block first. The loop stops once
		// nothing remains.
		for (Iterator iter = blockManager.getFreeChildBlocks(rule).iterator(); iter.hasNext() && remaining > 0;) {
			Block child = (Block) iter.next();
			long count = Math.min(remaining, child.getAvailable());
			// Child limits are positions in the parent's blob. The parent is read for its ID space
			// and offsets.
			record(request, positions, blockManager.getBlock(child.getParentBlockId()), child.getLowerLimit(), count);
			blockManager.takeFromFreeBlock(child, count);
			remaining -= count;
		}
		// Open parents go on from where their used positions end.
		for (Iterator iter = blockManager.getOpenParentBlocks(rule).iterator(); iter.hasNext() && remaining > 0;) {
			remaining -= takeFromParent(blockManager, (Block) iter.next(), remaining, request, positions);
		}
		IDSpaceMangerImpl idSpaceManager = IDSpaceMangerImpl.getIDSpaceManager();
		// The current ID space is read only when numbers are still missing.
		IDSpace idSpace = (remaining > 0) ? idSpaceManager.getCurrentIDSpace(rule) : null;
		while (remaining > 0) {
			// Each pass either moves to a new ID space or opens a parent on one with numbers left.
			// A parent always has at least one position there, so remaining goes down.
			if (idSpace == null || idSpace.getAvailable() <= 0) {
				idSpace = idSpaceManager.createNextIDSpace(rule, idSpace);
			} else {
				Block parent = createParentBlock(blockManager, idSpace);
				remaining -= takeFromParent(blockManager, parent, remaining, request, positions);
			}
		}
		request.setBlockPositions(positions.toString());
	}

	protected void release(RequestBean request) throws DatabaseException {
		InventoryBlockManager blockManager = new InventoryBlockManager(ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE);
		long[][] runs = parsePositions(request.getBlockPositions());
		for (int i = 0; i < runs.length; i++) {
			// Each run becomes a FREE child block of its parent, joined with adjacent FREE child
			// blocks.
			Block parent = blockManager.getBlock(runs[i][0]);
			blockManager.addFreeRange(parent.getIdSpaceId(), parent.getBlockId(), runs[i][1], runs[i][2],
					InventoryBlockManager.FREE);
		}
	}

	protected String[] getNumbers(Rule rule, RequestBean request) throws DatabaseException, ImplementationException {
		IEnumerator enumerator = SIDEnumerator.getEnumerator(rule);
		InventoryBlockManager blockManager = new InventoryBlockManager(ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE);
		long[][] runs = parsePositions(request.getBlockPositions());
		List numbers = new ArrayList();
		Map blobs = new HashMap();
		Map blockStarts = new HashMap();
		for (int i = 0; i < runs.length; i++) {
			Long parentId = Long.valueOf(runs[i][0]);
			// Each parent's blob and first number are read once per call, however many runs use
			// it.
			if (!blobs.containsKey(parentId)) {
				Block parent = blockManager.getBlock(runs[i][0]);
				IDSpace idSpace = (parent == null) ? null : IDSpaceMangerImpl.getIDSpaceManager().getIDSpace(
						parent.getIdSpaceId());
				if (idSpace == null) {
					IMessage message = RFIDICMessages.getMessage(45074, Long.toString(request.getRequestId()));
					throw new ImplementationException(message.getIdAndMessage(), message.getDescription(),
							message.getSuggestion());
				}
				blobs.put(parentId, Random_Store.getRandomStore().retrieveBlock(0, runs[i][0]));
				// The parent's first number lies at offset LOWER_INDEX from the ID space start.
				blockStarts.put(parentId, enumerator.getNthNumber(idSpace.getStart(), rule, parent.getLowerLimit()));
			}
			// Runs are read in the order they were recorded, so numbers come back in hand-out
			// order.
			String[] ids = enumerator.getNumbers((String) blockStarts.get(parentId), rule, (int[]) blobs.get(parentId),
					runs[i][1], runs[i][2]);
			for (int k = 0; k < ids.length; k++) {
				numbers.add(ids[k]);
			}
		}
		return (String[]) numbers.toArray(new String[numbers.size()]);
	}

	/** Random numbers have no range. */
	public String[] getNumberRange(RequestBean request) throws RandomSerialIdRetrievalNotSupportedException,
			ImplementationException {
		IMessage message = RFIDICMessages.getMessage(45075, Long.toString(request.getRequestId()));
		throw new RandomSerialIdRetrievalNotSupportedException(message.getIdAndMessage(), message.getDescription(),
				message.getSuggestion());
	}

	protected NumberReturn startReturn(Rule rule) {
		return new RandomReturn(rule.getRule_id());
	}

	/**
	 * Opens a parent block on the next unused numbers of the ID space, with a new blob. A parent
	 * shorter than the blob keeps the blob's values below its width, in their order, at the front.
	 */
	private Block createParentBlock(InventoryBlockManager blockManager, IDSpace idSpace) throws DatabaseException,
			ImplementationException {
		int[] blob = new RangeChecker().getRandomArray();
		// The last parent of an ID space may be shorter than the blob.
		int width = (int) Math.min(blob.length, idSpace.getAvailable());
		// Needs the blob to be a permutation of 0..length-1. Then the first width entries are
		// exactly 0..width-1 in blob order. With width 3, [4, 1, 0, 3, 2] becomes [1, 0, 2, 4, 3].
		if (width < blob.length) {
			int[] shortBlob = new int[blob.length];
			int front = 0;
			int back = width;
			for (int i = 0; i < blob.length; i++) {
				if (blob[i] < width) {
					shortBlob[front++] = blob[i];
				} else {
					shortBlob[back++] = blob[i];
				}
			}
			blob = shortBlob;
		}
		Block parent = new Block();
		parent.setIdSpaceId(idSpace.getIdSpaceId());
		// The parent starts at the first unused offset of the ID space.
		parent.setLowerLimit(idSpace.getQuantity() - idSpace.getAvailable());
		parent.setUpperLimit(parent.getLowerLimit() + width - 1);
		parent.setAvailable(width);
		parent.setState(OPEN);
		parent.setParentBlockId(0);
		// Inserted first because the new block id is the key of its blob.
		blockManager.createBlock(null, parent);
		// replaces a blob left under this block id (RandomAllocImpl.main makes one for block 4)
		Random_Store.getRandomStore().updateBlock(0, parent.getBlockId(), blob);
		// The parent's numbers count as used in the ID space as soon as the parent exists.
		idSpace.setAvailable(idSpace.getAvailable() - width);
		IDSpaceMangerImpl.getIDSpaceManager().updateIDSpace(idSpace.getIdSpaceId(), null, idSpace.getQuantity(),
				idSpace.getAvailable());
		return parent;
	}

	/** Hands out up to count unused positions of the parent and returns how many. */
	private long takeFromParent(InventoryBlockManager blockManager, Block parent, long count, RequestBean request,
			StringBuffer positions) throws DatabaseException {
		long taken = Math.min(count, parent.getAvailable());
		// The first unused position is width - available. Width 100 with 40 available gives
		// position 60 onward.
		record(request, positions, parent, width(parent) - parent.getAvailable(), taken);
		parent.setAvailable(parent.getAvailable() - taken);
		parent.setState(parent.getAvailable() == 0 ? EXHAUSTED : OPEN);
		blockManager.updateBlock(parent);
		return taken;
	}

	/** Notes count positions of the parent from position first on the request. */
	private void record(RequestBean request, StringBuffer positions, Block parent, long first, long count) {
		// Appends "parent:first-last;" with both ends inclusive.
		positions.append(parent.getBlockId()).append(':').append(first).append('-').append(first + count - 1).append(';');
		// An ID space id of 0 means nothing recorded yet. Parents in other ID spaces do not widen
		// the request's indexes.
		if (request.getIdSpaceId() == 0) {
			request.setIdSpaceId(parent.getIdSpaceId());
			request.setLowerIndex(parent.getLowerLimit());
			request.setUpperIndex(parent.getUpperLimit());
		} else if (request.getIdSpaceId() == parent.getIdSpaceId()) {
			request.setLowerIndex(Math.min(request.getLowerIndex(), parent.getLowerLimit()));
			request.setUpperIndex(Math.max(request.getUpperIndex(), parent.getUpperLimit()));
		}
	}

	private static long width(Block parent) {
		return parent.getUpperLimit() - parent.getLowerLimit() + 1;
	}

	/** The runs of BLOCK_POSITIONS, each as {parent block id, first position, last position}. */
	private static long[][] parsePositions(String positions) {
		List runs = new ArrayList();
		// Null gives no runs. The empty part before the leading ";" fails the colon check and is
		// skipped.
		String[] parts = (positions == null) ? new String[0] : positions.split(";");
		for (int i = 0; i < parts.length; i++) {
			int colon = parts[i].indexOf(':');
			int dash = parts[i].indexOf('-', colon);
			if (colon > 0 && dash > colon) {
				runs.add(new long[] { Long.parseLong(parts[i].substring(0, colon)),
						Long.parseLong(parts[i].substring(colon + 1, dash)), Long.parseLong(parts[i].substring(dash + 1)) });
			}
		}
		return (long[][]) runs.toArray(new long[runs.size()][]);
	}

	/**
	 * A return on random ID spaces: a number is handed out when its blob position is a used one
	 * of its parent and lies in no child or blacklist block; its latest pending or confirmed
	 * request tells whether it is confirmed.
	 */
	private class RandomReturn extends NumberReturn {

		private final int ruleId;

		private final InventoryBlockManager blockManager = new InventoryBlockManager(
				ResourceManager.SERIAL_BEST_FIT_BLOCK_TYPE);

		/**
		 * Loaded once per ID space and kept for the whole return. taken is keyed by Block objects
		 * and Block does not override equals, so every lookup must use these same cached
		 * instances.
		 */
		private final Map parentsOfIdSpace = new HashMap();

		/** Parent block id vs. {parent, blob position of each offset, blocks under it, requests}. */
		private final Map parentData = new HashMap();

		/** Parent block vs. the positions taken back. */
		private final Map taken = new HashMap();

		RandomReturn(int ruleId) {
			this.ruleId = ruleId;
		}

		String check(IDSpace idSpace, long offset) throws DatabaseException, ImplementationException {
			Integer key = Integer.valueOf(idSpace.getIdSpaceId());
			List parents = (List) parentsOfIdSpace.get(key);
			if (parents == null) {
				parents = blockManager.getBlocks(idSpace.getIdSpaceId(), 0);
				parentsOfIdSpace.put(key, parents);
			}
			Block parent = null;
			for (Iterator iter = parents.iterator(); iter.hasNext() && parent == null;) {
				Block block = (Block) iter.next();
				if (block.getLowerLimit() <= offset && offset <= block.getUpperLimit()) {
					parent = block;
				}
			}
			if (parent == null) {
				return NOT_ISSUED;
			}
			Object[] data = getParentData(parent);
			// Maps the number's offset in the parent to the blob position that hands it out.
			long position = ((int[]) data[1])[(int) (offset - parent.getLowerLimit())];
			TreeSet positions = (TreeSet) taken.get(parent);
			// A number already taken back in this return counts as taken back again, so duplicates
			// do not fail.
			if (positions != null && positions.contains(Long.valueOf(position))) {
				return null;
			}
			// Positions at or beyond width - available were never handed out.
			if (position >= width(parent) - parent.getAvailable()) {
				return NOT_ISSUED;
			}
			// A block under the parent that covers the position means it is free again.
			for (Iterator iter = ((List) data[2]).iterator(); iter.hasNext();) {
				Block block = (Block) iter.next();
				if (block.getLowerLimit() <= position && position <= block.getUpperLimit()) {
					return NOT_ISSUED;
				}
			}
			// Stays -1 when no request covers the position. The last matching request in
			// REQUEST_ID order sets it.
			int state = -1;
			for (Iterator iter = ((List) data[3]).iterator(); iter.hasNext();) {
				Object[] col = (Object[]) iter.next();
				long[][] runs = parsePositions((String) col[4]);
				for (int i = 0; i < runs.length; i++) {
					if (runs[i][0] == parent.getBlockId() && runs[i][1] <= position && position <= runs[i][2]) {
						state = DBUtil.toInt(col[1]);
					}
				}
			}
			// Pending (0) gives NOT_CONFIRMED. Anything other than confirmed (1) gives NOT_ISSUED.
			if (state == 0) {
				return NOT_CONFIRMED;
			} else if (state != 1) {
				return NOT_ISSUED;
			}
			if (positions == null) {
				positions = new TreeSet();
				taken.put(parent, positions);
			}
			positions.add(Long.valueOf(position));
			return null;
		}

		void finish() throws DatabaseException {
			for (Iterator iter = taken.keySet().iterator(); iter.hasNext();) {
				Block parent = (Block) iter.next();
				// Positions taken back become runs, and each run becomes a RETURNED child block
				// joined with adjacent RETURNED ones.
				long[][] runs = toRuns((TreeSet) taken.get(parent));
				for (int i = 0; i < runs.length; i++) {
					blockManager.addFreeRange(parent.getIdSpaceId(), parent.getBlockId(), runs[i][0], runs[i][1],
							InventoryBlockManager.RETURNED);
				}
			}
		}

		private Object[] getParentData(Block parent) throws DatabaseException, ImplementationException {
			Long key = Long.valueOf(parent.getBlockId());
			Object[] data = (Object[]) parentData.get(key);
			if (data == null) {
				int[] blob = Random_Store.getRandomStore().retrieveBlock(0, parent.getBlockId());
				// Inverts the blob over the parent's width. For p below width, blob[p] = offset
				// gives positionOfOffset[offset] = p, so [1, 0, 2] inverts to [1, 0, 2].
				int[] positionOfOffset = new int[(int) width(parent)];
				for (int p = 0; p < positionOfOffset.length; p++) {
					positionOfOffset[blob[p]] = p;
				}
				// ";" + id + ":" matches only runs of this parent, so ";12:" never matches inside
				// ";112:".
				List requests = getRequests("RULE_ID = ? AND STATE IN (?, ?) AND BLOCK_POSITIONS LIKE ?", new Object[] {
						Integer.valueOf(ruleId), Integer.valueOf(0), Integer.valueOf(1),
						"%;" + parent.getBlockId() + ":%" });
				data = new Object[] { parent, positionOfOffset,
						blockManager.getBlocks(parent.getIdSpaceId(), parent.getBlockId()), requests };
				parentData.put(key, data);
			}
			return data;
		}
	}
}
