/*
 * Mutable row of the serial id inventory, covering indexes lowerLimit to upperLimit within one ID
 * space, with an available count, a state code and a parent block id.
 */
package com.ibm.ts.snm.common.numbermanager;

/**
 * A block of the serial id inventory.
 */
public class Block {
	/**
	 * Zero means not yet stored: addFreeRange inserts such a block, and createBlock then sets the
	 * generated id.
	 */
	private long blockId;
	private int idSpaceId;
	private long lowerLimit;
	private long upperLimit;
	/**
	 * For free blocks addFreeRange keeps this at upperLimit - lowerLimit + 1, so 10..14 gives 5.
	 */
	private long available;
	private int state;
	/**
	 * Zero marks a top-level block, and any other value names the parent the block lies under.
	 */
	private long parentBlockId;

	public Block() {
		// do nothing
	}

	public long getBlockId() {
		return blockId;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	public int getIdSpaceId() {
		return idSpaceId;
	}

	public void setIdSpaceId(int idSpaceId) {
		this.idSpaceId = idSpaceId;
	}

	public long getLowerLimit() {
		return lowerLimit;
	}

	public void setLowerLimit(long lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public long getUpperLimit() {
		return upperLimit;
	}

	public void setUpperLimit(long upperLimit) {
		this.upperLimit = upperLimit;
	}

	public long getAvailable() {
		return available;
	}

	public void setAvailable(long available) {
		this.available = available;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getParentBlockId() {
		return parentBlockId;
	}

	public void setParentBlockId(long parentBlockId) {
		this.parentBlockId = parentBlockId;
	}
}
