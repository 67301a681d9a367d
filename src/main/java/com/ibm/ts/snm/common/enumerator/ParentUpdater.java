/*
 * Mutable holder for one pending change to a parent block: its id, an int blob, the block's start
 * id as a String, its id space, a lookup map, blacklist index bounds, a new available count, and
 * the update and delete flags. It has only getters and setters; the array and the map are stored
 * and returned by reference, not copied.
 */
package com.ibm.ts.snm.common.enumerator;

import java.util.HashMap;

/**
 * A pending change to a parent block of the random inventory.
 */
public class ParentUpdater {
	private long block_id;
	/**
	 * getBlob returns this same array, so a caller that edits it changes the array held here.
	 */
	private int[] blob;
	private String blockStartString;
	private int idSpaceid;
	private boolean requiresUpdate;
	private boolean toDelete;
	/**
	 * A raw HashMap held by reference; changes made through getLookupValuevsIndex show up here.
	 */
	private HashMap lookupValuevsIndex;
	private long blacklist_lower_index;
	private long blacklist_upper_index;
	private long newAvailable;

	/**
	 * As in ChildUpdater, the blacklist bounds start at -1 instead of the default 0; every other
	 * field keeps its Java default.
	 */
	public ParentUpdater() {
		blacklist_lower_index = -1;
		blacklist_upper_index = -1;
	}

	public long getBlock_id() {
		return block_id;
	}

	public void setBlock_id(long block_id) {
		this.block_id = block_id;
	}

	public int[] getBlob() {
		return blob;
	}

	public void setBlob(int[] blob) {
		this.blob = blob;
	}

	public String getBlockStartString() {
		return blockStartString;
	}

	public void setBlockStartString(String blockStartString) {
		this.blockStartString = blockStartString;
	}

	public int getIdSpaceid() {
		return idSpaceid;
	}

	public void setIdSpaceid(int idSpaceid) {
		this.idSpaceid = idSpaceid;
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

	public HashMap getLookupValuevsIndex() {
		return lookupValuevsIndex;
	}

	public void setLookupValuevsIndex(HashMap lookupValuevsIndex) {
		this.lookupValuevsIndex = lookupValuevsIndex;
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

	public long getNewAvailable() {
		return newAvailable;
	}

	public void setNewAvailable(long newAvailable) {
		this.newAvailable = newAvailable;
	}
}
