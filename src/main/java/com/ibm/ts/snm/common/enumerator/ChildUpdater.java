/*
 * Mutable holder for one pending change to a child block: its id, new lower index, new available
 * count, id space, parent id, blacklist index bounds, and the update and delete flags. It has only
 * getters and setters, which store and return values unchanged.
 */
package com.ibm.ts.snm.common.enumerator;

/**
 * A pending change to a child block of the random inventory.
 */
public class ChildUpdater {
	private long block_id;
	private long new_lower_index;
	private long newAvailable;
	private int idSpaceid;
	private long parent_id;
	/**
	 * Both blacklist bounds start at -1, while every other field starts at Java's default of 0 or
	 * false.
	 */
	private long blacklist_lower_index = -1;
	private long blacklist_upper_index = -1;
	/**
	 * Both flags start false until a setter is called.
	 */
	private boolean requiresUpdate;
	private boolean toDelete;

	public ChildUpdater() {
		// do nothing
	}

	public long getBlock_id() {
		return block_id;
	}

	public void setBlock_id(long block_id) {
		this.block_id = block_id;
	}

	public long getNew_lower_index() {
		return new_lower_index;
	}

	public void setNew_lower_index(long new_lower_index) {
		this.new_lower_index = new_lower_index;
	}

	public long getNewAvailable() {
		return newAvailable;
	}

	public void setNewAvailable(long newAvailable) {
		this.newAvailable = newAvailable;
	}

	public int getIdSpaceid() {
		return idSpaceid;
	}

	public void setIdSpaceid(int idSpaceid) {
		this.idSpaceid = idSpaceid;
	}

	public long getParent_id() {
		return parent_id;
	}

	public void setParent_id(long parent_id) {
		this.parent_id = parent_id;
	}

	public long getBlacklist_lower_index() {
		return blacklist_lower_index;
	}

	public void setBlacklist_lower_index(long blacklist_lower_index) {
		this.blacklist_lower_index = blacklist_lower_index;
	}

	public long getBlacklist_upper_index() {
		return blacklist_upper_index;
	}

	public void setBlacklist_upper_index(long blacklist_upper_index) {
		this.blacklist_upper_index = blacklist_upper_index;
	}

	public boolean isRequiresUpdate() {
		return requiresUpdate;
	}

	public void setRequiresUpdate(boolean requiresUpdate) {
		this.requiresUpdate = requiresUpdate;
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}
}
