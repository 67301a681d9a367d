package com.ibm.ts.snm.common.numbermanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.utils.db.DBConstants;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.ts.snm.common.managers.IBlockManager;
import com.ibm.ts.snm.common.model.IDSpaceMangerImpl;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Reads and writes the blocks of SERIALID.SERIALID_INVENTORY. Free blocks (STATE 1, or 2 for
 * returned numbers) hold numbers that can be handed out again, all of them: AVAILABLE is always
 * UPPER_INDEX - LOWER_INDEX + 1 and numbers are taken from the lower end. A sequential block
 * (PARENT_ID 0) spans offsets from its ID space start; a random child block spans positions in
 * the blob of its parent. The block type chooses the free block a sequential request takes:
 * the lowest one that is large enough (sequential) or the smallest one (best fit).
 */
class InventoryBlockManager implements IBlockManager {

	/** STATE of a free block. */
	static final int FREE = 1;

	/** STATE of a free block of returned numbers. */
	static final int RETURNED = 2;

	/**
	 * The column order must match the indexes read in query().
	 */
	private static final String COLUMNS = "SELECT INV.BLOCK_ID, INV.IDSPACE_ID, INV.LOWER_INDEX, INV.UPPER_INDEX,"
			+ " INV.AVAILABLE, INV.STATE, INV.PARENT_ID FROM SERIALID.SERIALID_INVENTORY INV";

	/**
	 * Starts with a comma so that it extends the FROM clause. It must come right after COLUMNS and
	 * before any further AND.
	 */
	private static final String OF_RULE = ", SERIALID.IDSPACE IDS WHERE INV.IDSPACE_ID = IDS.IDSPACE_ID"
			+ " AND IDS.RULE_ID = ? AND IDS.RESOURCE_ID = ?";

	private final int blockType;

	InventoryBlockManager(int blockType) {
		this.blockType = blockType;
	}

	/** Rewrites the block's row: limits, available count and state. */
	public void updateBlock(Block block) throws DatabaseException {
		statement("UPDATE SERIALID.SERIALID_INVENTORY SET LOWER_INDEX = ?, UPPER_INDEX = ?, AVAILABLE = ?, STATE = ?"
				+ " WHERE BLOCK_ID = ?").update(new Object[] { Long.valueOf(block.getLowerLimit()),
				Long.valueOf(block.getUpperLimit()), Long.valueOf(block.getAvailable()),
				Integer.valueOf(block.getState()), Long.valueOf(block.getBlockId()) });
	}

	/**
	 * Inserts the block into its ID space, or the rule's current ID space when it names none,
	 * and sets its new block id.
	 */
	public void createBlock(Rule rule, Block block) throws DatabaseException {
		// An id of 0 or less means none. The rule is read only then, so callers with an ID space
		// set may pass null.
		if (block.getIdSpaceId() <= 0) {
			IDSpace idSpace = IDSpaceMangerImpl.getIDSpaceManager().getCurrentIDSpace(rule);
			if (idSpace == null) {
				throw new DatabaseException("Rule " + rule.getRule_name() + " has no ID space");
			}
			block.setIdSpaceId(idSpace.getIdSpaceId());
		}
		ParametrizedQuery insert = DatasourceFactory.getConnection().getPreparedStmtFactory()
				.getInsertGeneratedKeyStatement(DBConstants.Table_serialid_inventory);
		// Insert order: ID space, lower index, upper index, available, state, parent.
		block.setBlockId(insert.insertAndReturnGenKey(new Object[] { Integer.valueOf(block.getIdSpaceId()),
				Long.valueOf(block.getLowerLimit()), Long.valueOf(block.getUpperLimit()),
				Long.valueOf(block.getAvailable()), Integer.valueOf(block.getState()),
				Long.valueOf(block.getParentBlockId()) }));
	}

	/** Deletes the block's row. */
	void deleteBlock(Block block) throws DatabaseException {
		statement("DELETE FROM SERIALID.SERIALID_INVENTORY WHERE BLOCK_ID = ?").update(
				new Object[] { Long.valueOf(block.getBlockId()) });
	}

	/** The sequential free block of the rule's ID spaces that a request of quantity numbers takes, or null. */
	Block findFreeBlock(Rule rule, long quantity) throws DatabaseException {
		// Only the sequential type orders by position. Every other type takes the smallest block
		// that still fits.
		String order = (blockType == ResourceManager.SERIAL_SEQUENTIAL_BLOCK_TYPE) ? " ORDER BY INV.IDSPACE_ID, INV.LOWER_INDEX"
				: " ORDER BY INV.AVAILABLE, INV.IDSPACE_ID, INV.LOWER_INDEX";
		// PARENT_ID 0 leaves out random child blocks. AVAILABLE >= quantity means a request is
		// never split over several free blocks.
		List blocks = query(COLUMNS + OF_RULE + " AND INV.PARENT_ID = 0 AND INV.STATE IN (?, ?) AND INV.AVAILABLE >= ?"
				+ order, new Object[] { Integer.valueOf(rule.getRule_id()), Integer.valueOf(rule.getResource_id()),
				Integer.valueOf(FREE), Integer.valueOf(RETURNED), Long.valueOf(quantity) });
		return blocks.isEmpty() ? null : (Block) blocks.get(0);
	}

	/** The free child blocks of the random parents in the rule's ID spaces, oldest first. */
	List getFreeChildBlocks(Rule rule) throws DatabaseException {
		return query(COLUMNS + OF_RULE + " AND INV.PARENT_ID <> 0 AND INV.STATE IN (?, ?) AND INV.AVAILABLE > 0"
				+ " ORDER BY INV.BLOCK_ID", new Object[] { Integer.valueOf(rule.getRule_id()),
				Integer.valueOf(rule.getResource_id()), Integer.valueOf(FREE), Integer.valueOf(RETURNED) });
	}

	/** The random parents in the rule's ID spaces with unused positions left, in id order. */
	List getOpenParentBlocks(Rule rule) throws DatabaseException {
		return query(COLUMNS + OF_RULE + " AND INV.PARENT_ID = 0 AND INV.AVAILABLE > 0"
				+ " ORDER BY INV.IDSPACE_ID, INV.LOWER_INDEX", new Object[] { Integer.valueOf(rule.getRule_id()),
				Integer.valueOf(rule.getResource_id()) });
	}

	/** The blocks of the ID space under the given parent (0: the top-level ones), by lower index. */
	List getBlocks(int idSpaceId, long parentId) throws DatabaseException {
		return query(COLUMNS + " WHERE INV.IDSPACE_ID = ? AND INV.PARENT_ID = ? ORDER BY INV.LOWER_INDEX",
				new Object[] { Integer.valueOf(idSpaceId), Long.valueOf(parentId) });
	}

	/** The block with the given id, or null. */
	Block getBlock(long blockId) throws DatabaseException {
		List blocks = query(COLUMNS + " WHERE INV.BLOCK_ID = ?", new Object[] { Long.valueOf(blockId) });
		return blocks.isEmpty() ? null : (Block) blocks.get(0);
	}

	/** Hands out the first count numbers of a free block: moves its lower end up, or deletes it when emptied. */
	void takeFromFreeBlock(Block block, long count) throws DatabaseException {
		// Taking all that is left deletes the row rather than keeping a block with AVAILABLE 0.
		if (count >= block.getAvailable()) {
			deleteBlock(block);
		} else {
			block.setLowerLimit(block.getLowerLimit() + count);
			block.setAvailable(block.getAvailable() - count);
			updateBlock(block);
		}
	}

	/**
	 * Makes lower..upper under the parent (0 for sequential offsets) a free block of the given
	 * state, joined with the free blocks of that state right below and above it.
	 */
	void addFreeRange(int idSpaceId, long parentId, long lower, long upper, int state) throws DatabaseException {
		// Neighbours are blocks of the same parent and state that end at lower - 1 or start at
		// upper + 1. Free 10..19 and 30..39 joined with 20..29 become one block 10..39 with 30
		// available. The first neighbour's row is kept and the second is deleted.
		List neighbours = query(COLUMNS + " WHERE INV.IDSPACE_ID = ? AND INV.PARENT_ID = ? AND INV.STATE = ?"
				+ " AND INV.AVAILABLE > 0 AND (INV.UPPER_INDEX = ? OR INV.LOWER_INDEX = ?)", new Object[] {
				Integer.valueOf(idSpaceId), Long.valueOf(parentId), Integer.valueOf(state), Long.valueOf(lower - 1),
				Long.valueOf(upper + 1) });
		Block block = null;
		for (Iterator iter = neighbours.iterator(); iter.hasNext();) {
			Block neighbour = (Block) iter.next();
			lower = Math.min(lower, neighbour.getLowerLimit());
			upper = Math.max(upper, neighbour.getUpperLimit());
			if (block == null) {
				block = neighbour;
			} else {
				deleteBlock(neighbour);
			}
		}
		// Blocks of another state next to the range stay separate.
		if (block == null) {
			block = new Block();
			block.setIdSpaceId(idSpaceId);
			block.setParentBlockId(parentId);
			block.setState(state);
		}
		block.setLowerLimit(lower);
		block.setUpperLimit(upper);
		block.setAvailable(upper - lower + 1);
		// A block id of 0 means the row does not exist yet.
		if (block.getBlockId() == 0) {
			// A null rule is enough because the ID space was set above.
			createBlock(null, block);
		} else {
			updateBlock(block);
		}
	}

	private ParametrizedQuery statement(String sql) throws DatabaseException {
		return DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(sql);
	}

	private List query(String sql, Object[] params) throws DatabaseException {
		List recordList = (List) statement(sql).run(new ArrayListHandler(), params);
		List blocks = new ArrayList();
		for (Iterator iter = recordList.iterator(); iter.hasNext();) {
			Object[] col = (Object[]) iter.next();
			Block block = new Block();
			block.setBlockId(DBUtil.toLong(col[0]));
			block.setIdSpaceId(DBUtil.toInt(col[1]));
			block.setLowerLimit(DBUtil.toLong(col[2]));
			block.setUpperLimit(DBUtil.toLong(col[3]));
			block.setAvailable(DBUtil.toLong(col[4]));
			block.setState(DBUtil.toInt(col[5]));
			block.setParentBlockId(DBUtil.toLong(col[6]));
			blocks.add(block);
		}
		return blocks;
	}
}
