package com.ibm.ts.snm.common.model;

import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.managers.IRandomIDStore;

/**
 * Keeps the shuffled blobs of random blocks in the database.
 */
public class Random_Store implements IRandomIDStore {

	private static final Random_Store store = new Random_Store();

	private Random_Store() {
	}

	public static IRandomIDStore getRandomStore() {
		return store;
	}

	public int[] retrieveBlock(int index, long blockId) throws ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}

	public void storeBlock(int index, long blockId, int[] blob) throws ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}

	public void updateBlock(int index, long blockId, int[] blob) throws ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}
}
