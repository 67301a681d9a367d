package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

/**
 * Keeps the shuffled blobs of random blocks, by slot and block id.
 */
public interface IRandomIDStore {

	/** The blob, or null when there is none. */
	int[] retrieveBlock(int index, long blockId) throws ImplementationException;

	/**
	 * Keys the blob by index and blockId; retrieveBlock with the same pair reads it back.
	 */
	void storeBlock(int index, long blockId, int[] blob) throws ImplementationException;

	void updateBlock(int index, long blockId, int[] blob) throws ImplementationException;
}
