/*
 * Persists arrays of ints per slot and block id, and reads them back, through the singleton from
 * getRandomStore. storeBlock always inserts, updateBlock updates first and inserts only when no
 * row matched, and retrieveBlock decodes the stored bytes back into ints. Every database failure
 * is logged and turned into an ImplementationException naming the block id.
 */
package com.ibm.ts.snm.common.model;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.managers.IRandomIDStore;

/**
 * Keeps the shuffled blobs of random blocks in table SERIALID.RANDOM_STORE, one row per slot and
 * block id, each int as 4 bytes. Works through the thread's data source, so the writes are part
 * of its transaction.
 */
public class Random_Store implements IRandomIDStore {

	private static final Logger logger = Logger.getLogger(Random_Store.class);

	private static final Random_Store store = new Random_Store();

	private Random_Store() {
	}

	public static IRandomIDStore getRandomStore() {
		return store;
	}

	public int[] retrieveBlock(int index, long blockId) throws ImplementationException {
		try {
			List recordList = (List) statement("SELECT BLOB FROM SERIALID.RANDOM_STORE WHERE SLOT = ? AND BLOCK_ID = ?")
					.run(new ArrayListHandler(), new Object[] { Integer.valueOf(index), Long.valueOf(blockId) });
			// An absent row and a row whose blob is null both give null, so callers cannot tell
			// them apart.
			if (recordList.isEmpty() || ((Object[]) recordList.get(0))[0] == null) {
				return null;
			}
			ByteBuffer bytes = ByteBuffer.wrap((byte[]) ((Object[]) recordList.get(0))[0]);
			// ByteBuffer is big-endian by default here and in toBytes, so ints round-trip; integer
			// division drops a tail shorter than 4 bytes, e.g. 10 bytes give 2 ints.
			int[] blob = new int[bytes.remaining() / 4];
			bytes.asIntBuffer().get(blob);
			return blob;
		} catch (DatabaseException e) {
			throw failure(e, blockId);
		}
	}

	public void storeBlock(int index, long blockId, int[] blob) throws ImplementationException {
		try {
			statement("INSERT INTO SERIALID.RANDOM_STORE (SLOT, BLOCK_ID, BLOB) VALUES (?, ?, ?)").update(
					new Object[] { Integer.valueOf(index), Long.valueOf(blockId), toBytes(blob) });
		} catch (DatabaseException e) {
			throw failure(e, blockId);
		}
	}

	/** Overwrites the blob, or stores it when there is none. */
	public void updateBlock(int index, long blockId, int[] blob) throws ImplementationException {
		try {
			int rows = statement("UPDATE SERIALID.RANDOM_STORE SET BLOB = ? WHERE SLOT = ? AND BLOCK_ID = ?").update(
					new Object[] { toBytes(blob), Integer.valueOf(index), Long.valueOf(blockId) });
			// Zero updated rows means no row exists yet for this slot and block, so it falls back
			// to an insert.
			if (rows == 0) {
				storeBlock(index, blockId, blob);
			}
		} catch (DatabaseException e) {
			throw failure(e, blockId);
		}
	}

	private ParametrizedQuery statement(String sql) throws DatabaseException {
		return DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(sql);
	}

	private byte[] toBytes(int[] blob) {
		// Four bytes per int, e.g. 3 ints become 12 bytes; an empty array gives an empty blob.
		ByteBuffer bytes = ByteBuffer.allocate(blob.length * 4);
		bytes.asIntBuffer().put(blob);
		return bytes.array();
	}

	private ImplementationException failure(DatabaseException e, long blockId) {
		IMessage message = RFIDICMessages.getMessage(45073, Long.toString(blockId), e.getMessage());
		// The error is logged here and the exception is returned, so each call site only has to
		// throw it.
		logger.error(message.getIdAndMessage(), e);
		return new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}
}
