/*
 * Converts column values to numbers, reads, inserts and moves rows of SERIALID.REQUEST, and
 * supplies a UserTransaction over the connection that DatasourceFactory.getConnection() returns. A
 * caller takes a transaction from getUserTransaction, begins it, runs createRequest, lockRequest
 * or changeRequestState, then calls endTransaction or rollBack; the statements and the commit or
 * abort all go through DatasourceFactory.getConnection(). An unexpected stored state is turned by
 * checkState into a typed exception: 2 is expired, 1 is confirmed, and any other state is an
 * ImplementationException. Transaction failures are logged once and rethrown as
 * ImplementationException with message 45076.
 */
package com.ibm.ts.snm.common.utils;

import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.ConfirmedTagRequestException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.exception.RequestIdTimedOutException;
import com.ibm.ts.snm.common.jaxrpc.exception.UnknownRequestIdException;
import com.ibm.ts.snm.common.numbermanager.RequestBean;

/**
 * Database helpers: value conversion, requests and transactions.
 */
public class DBUtil {

	private static final Logger logger = Logger.getLogger(DBUtil.class);

	/**
	 * getRequest reads these columns by position, col[0] REQUEST_ID to col[13] BLOCK_POSITIONS, so
	 * inserting a column here shifts every index there.
	 */
	private static final String REQUEST_COLUMNS = "SELECT REQUEST_ID, RULE_ID, PAGE_ID, LOWER_INDEX, UPPER_INDEX, STATE,"
			+ " REQUEST_TYPE, QUANTITY, ENCODING_TYPE, TAG_PREFIX, USER_NAME, REQUEST_SOURCE, EVENT_TIMESTAMP,"
			+ " BLOCK_POSITIONS FROM SERIALID.REQUEST";

	public static int toInt(Object value) {
		// Null gives 0, and the text is trimmed first, so a padded value such as " 3 " parses to
		// 3; text that is not a number, or does not fit an int, throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	public static long toLong(Object value) {
		// Same rule as toInt, but with the range of a long.
		return value == null ? 0 : Long.parseLong(value.toString().trim());
	}

	/** A new transaction over the data source of the calling thread. */
	public static UserTransaction getUserTransaction() {
		// Each call gives a new object whose status starts at STATUS_NO_TRANSACTION, so status is
		// never shared between two transactions, although both commit on the same thread
		// connection.
		return new DataSourceTransaction();
	}

	public static void beginTransaction(UserTransaction ut) throws ImplementationException {
		try {
			// A second begin on the same object throws NotSupportedException, which reaches the
			// caller as an ImplementationException.
			ut.begin();
		} catch (NotSupportedException e) {
			throw transactionFailure(e);
		} catch (SystemException e) {
			throw transactionFailure(e);
		}
	}

	/** Commits the transaction. */
	public static void endTransaction(UserTransaction ut) throws DatabaseException, ImplementationException {
		try {
			ut.commit();
		} catch (SystemException e) {
			// DataSourceTransaction.commit carries a database failure as the cause of a
			// SystemException; it is unwrapped here so the caller gets the DatabaseException
			// itself.
			if (e.getCause() instanceof DatabaseException) {
				throw (DatabaseException) e.getCause();
			}
			throw transactionFailure(e);
		} catch (RollbackException e) {
			// Thrown when the transaction was marked rollback-only; by then commit has already
			// rolled it back.
			throw transactionFailure(e);
		} catch (HeuristicMixedException e) {
			throw transactionFailure(e);
		} catch (HeuristicRollbackException e) {
			throw transactionFailure(e);
		} catch (IllegalStateException e) {
			// Thrown when the transaction was never begun or has already been committed or rolled
			// back.
			throw transactionFailure(e);
		}
	}

	/** Rolls the transaction back; does nothing when it is no longer active. */
	public static void rollBack(UserTransaction ut) {
		try {
			// The status check skips a transaction that was never begun or has already finished,
			// so rollBack can run after endTransaction or from a finally block without throwing;
			// errors are only logged, so an exception already in flight is not replaced.
			if (ut != null && ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
				ut.rollback();
			}
		} catch (SystemException e) {
			logger.error(RFIDICMessages.getMessage(45076, e.getMessage()).getIdAndMessage(), e);
		} catch (IllegalStateException e) {
			logger.error(RFIDICMessages.getMessage(45076, e.getMessage()).getIdAndMessage(), e);
		}
	}

	/** Inserts the request as given and returns its new REQUEST_ID, also set on the request. */
	public static long createRequest(RequestBean request) throws DatabaseException {
		PreparedStmtFactory psf = DatasourceFactory.getConnection().getPreparedStmtFactory();
		// Insert order is the column order of REQUEST after REQUEST_ID.
		ParametrizedQuery insert = psf.getInsertGeneratedKeyStatement("SERIALID.REQUEST");
		// REQUEST_ID is left out because the database generates it; the idSpaceId value goes into
		// PAGE_ID, which is where getRequest reads it back from.
		Object[] params = { Integer.valueOf(request.getRuleId()), Integer.valueOf(request.getIdSpaceId()),
				Long.valueOf(request.getLowerIndex()), Long.valueOf(request.getUpperIndex()),
				Integer.valueOf(request.getState()), Integer.valueOf(request.getRequestType()),
				Integer.valueOf(request.getQuantity()), request.getEncodingType(), request.getTagPrefix(),
				request.getUser(), request.getRequestSource(), Long.valueOf(request.getEventTimeStamp()),
				request.getBlockPositions() };
		long requestId = insert.insertAndReturnGenKey(params);
		// The bean gets the new id so it can be passed straight to changeRequestState or
		// lockRequest.
		request.setRequestId(requestId);
		return requestId;
	}

	/**
	 * Moves the request from fromState to toState, also on the bean.
	 * @throws ImplementationException when the stored request is not in fromState: expired
	 *             (RequestIdTimedOutException), confirmed (ConfirmedTagRequestException) or gone
	 *             (UnknownRequestIdException)
	 */
	public static void changeRequestState(RequestBean request, int fromState, int toState) throws DatabaseException,
			ImplementationException {
		ParametrizedQuery update = DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(
				"UPDATE SERIALID.REQUEST SET STATE = ? WHERE REQUEST_ID = ? AND STATE = ?");
		// The STATE = fromState condition makes the move conditional: of two callers moving the
		// same request, only one updates the row, and the other gets 0 rows.
		int rows = update.update(new Object[] { Integer.valueOf(toState), Long.valueOf(request.getRequestId()),
				Integer.valueOf(fromState) });
		if (rows == 0) {
			// Zero rows means the row is gone or is in another state; re-reading it tells which,
			// so getRequest throws UnknownRequestIdException and checkState throws for a wrong
			// state.
			checkState(getRequest(request.getRequestId()).getState(), fromState, request.getRequestId());
		}
		// An exception thrown above leaves the bean's state unchanged.
		request.setState(toState);
	}

	/**
	 * The stored request.
	 * @throws UnknownRequestIdException when there is none with this id
	 */
	public static RequestBean getRequest(long requestId) throws DatabaseException, UnknownRequestIdException {
		ParametrizedQuery query = DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(
				REQUEST_COLUMNS + " WHERE REQUEST_ID = ?");
		List recordList = (List) query.run(new ArrayListHandler(), new Object[] { Long.valueOf(requestId) });
		if (recordList.isEmpty()) {
			// No row for the id gives UnknownRequestIdException, not null.
			throw unknownRequest(requestId);
		}
		// Only the first row is read.
		Object[] col = (Object[]) recordList.get(0);
		RequestBean request = new RequestBean();
		// Numeric columns go through toInt and toLong, so a null number becomes 0; string columns
		// are cast directly, so a null string stays null.
		request.setRequestId(toLong(col[0]));
		request.setRuleId(toInt(col[1]));
		request.setIdSpaceId(toInt(col[2]));
		request.setLowerIndex(toLong(col[3]));
		request.setUpperIndex(toLong(col[4]));
		request.setState(toInt(col[5]));
		request.setRequestType(toInt(col[6]));
		request.setQuantity(toInt(col[7]));
		request.setEncodingType((String) col[8]);
		request.setTagPrefix((String) col[9]);
		request.setUser((String) col[10]);
		request.setRequestSource((String) col[11]);
		request.setEventTimeStamp(toLong(col[12]));
		request.setBlockPositions((String) col[13]);
		return request;
	}

	/**
	 * Locks the stored request for the rest of the transaction and checks that it is still in
	 * the given state.
	 * @throws ImplementationException as changeRequestState
	 */
	public static void lockRequest(long requestId, int state) throws DatabaseException, ImplementationException {
		ParametrizedQuery query = DatasourceFactory.getConnection().getPreparedStmtFactory().createPreparedStatement(
				"SELECT STATE FROM SERIALID.REQUEST WHERE REQUEST_ID = ? FOR UPDATE");
		List recordList = (List) query.run(new ArrayListHandler(), new Object[] { Long.valueOf(requestId) });
		if (recordList.isEmpty()) {
			throw unknownRequest(requestId);
		}
		// STATE is the only selected column, so it is index 0.
		checkState(toInt(((Object[]) recordList.get(0))[0]), state, requestId);
	}

	private static void checkState(int state, int expected, long requestId) throws ImplementationException {
		// Example: state 2 with expected 0 throws RequestIdTimedOutException naming the id; state
		// 1 throws ConfirmedTagRequestException with no suggestion; state 5 throws
		// ImplementationException 45077 with the id and the 5.
		if (state == expected) {
			return;
		}
		IMessage message;
		if (state == 2) {
			message = RFIDICMessages.getMessage(45024, Long.toString(requestId));
			throw new RequestIdTimedOutException(message.getIdAndMessage(), message.getDescription(),
					message.getSuggestion());
		} else if (state == 1) {
			message = RFIDICMessages.getMessage(45023);
			throw new ConfirmedTagRequestException(message.getIdAndMessage(), message.getDescription(), null);
		}
		message = RFIDICMessages.getMessage(45077, Long.toString(requestId), Integer.toString(state));
		throw new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/**
	 * The exception is returned rather than thrown, so callers write throw unknownRequest(id) and
	 * the compiler sees the branch end.
	 */
	private static UnknownRequestIdException unknownRequest(long requestId) {
		IMessage message = RFIDICMessages.getMessage(45070, Long.toString(requestId));
		return new UnknownRequestIdException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/**
	 * The failure is logged here, when the exception is built, and returned for the caller to
	 * throw.
	 */
	private static ImplementationException transactionFailure(Exception e) {
		IMessage message = RFIDICMessages.getMessage(45076, e.getMessage());
		logger.error(message.getIdAndMessage(), e);
		return new ImplementationException(message.getIdAndMessage(), message.getDescription(), message.getSuggestion());
	}

	/**
	 * A user transaction over the data source of the thread that commits or rolls it back. The
	 * data source keeps auto-commit off, so begin only marks the transaction active.
	 */
	private static class DataSourceTransaction implements UserTransaction {

		/**
		 * Moves from NO_TRANSACTION to ACTIVE on begin, to MARKED_ROLLBACK on setRollbackOnly, and
		 * back to NO_TRANSACTION on commit or rollback.
		 */
		private int status = Status.STATUS_NO_TRANSACTION;

		public void begin() throws NotSupportedException, SystemException {
			if (status != Status.STATUS_NO_TRANSACTION) {
				throw new NotSupportedException("The transaction is already active");
			}
			status = Status.STATUS_ACTIVE;
		}

		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
				SecurityException, IllegalStateException, SystemException {
			if (status == Status.STATUS_MARKED_ROLLBACK) {
				// A transaction marked rollback-only is aborted instead of committed, and the
				// caller still sees the commit fail.
				rollback();
				throw new RollbackException("The transaction was marked for rollback");
			}
			if (status != Status.STATUS_ACTIVE) {
				throw new IllegalStateException("No active transaction");
			}
			try {
				DatasourceFactory.getConnection().commit();
			} catch (DatabaseException e) {
				SystemException failure = new SystemException(e.getMessage());
				// The DatabaseException is kept as the cause so that endTransaction can unwrap it.
				failure.initCause(e);
				throw failure;
			} finally {
				// The status is reset even when the commit fails, so the same object can be begun
				// again.
				status = Status.STATUS_NO_TRANSACTION;
			}
		}

		public void rollback() throws IllegalStateException, SecurityException, SystemException {
			if (status == Status.STATUS_NO_TRANSACTION) {
				throw new IllegalStateException("No active transaction");
			}
			// The status is reset before the abort, so the object is out of its transaction even
			// when the abort throws.
			status = Status.STATUS_NO_TRANSACTION;
			try {
				DatasourceFactory.getConnection().abort();
			} catch (DatabaseException e) {
				SystemException failure = new SystemException(e.getMessage());
				failure.initCause(e);
				throw failure;
			}
		}

		public void setRollbackOnly() throws IllegalStateException, SystemException {
			if (status == Status.STATUS_NO_TRANSACTION) {
				throw new IllegalStateException("No active transaction");
			}
			// After this, commit rolls back and throws RollbackException instead of committing.
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public int getStatus() throws SystemException {
			// rollBack reads this to tell whether there is anything to roll back.
			return status;
		}

		/** The data source puts no time limit on a transaction, so the value is not used. */
		public void setTransactionTimeout(int seconds) throws SystemException {
		}
	}
}
