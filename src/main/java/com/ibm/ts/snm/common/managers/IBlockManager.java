package com.ibm.ts.snm.common.managers;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.numbermanager.Block;
import com.ibm.ts.snm.common.rulemanager.Rule;

/**
 * Writes the inventory blocks of an ID space.
 */
public interface IBlockManager {

	/** Rewrites the block's row: limits, available count and state. */
	void updateBlock(Block block) throws DatabaseException;

	/** Inserts a block into the rule's current ID space. */
	void createBlock(Rule rule, Block block) throws DatabaseException;
}
