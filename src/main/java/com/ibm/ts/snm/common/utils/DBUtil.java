package com.ibm.ts.snm.common.utils;

import javax.transaction.UserTransaction;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.numbermanager.RequestBean;

/**
 * Database helpers: value conversion, requests and transactions.
 */
public class DBUtil {

	public static int toInt(Object value) {
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	public static long toLong(Object value) {
		return value == null ? 0 : Long.parseLong(value.toString().trim());
	}

	public static UserTransaction getUserTransaction() {
		throw new UnsupportedOperationException("TODO");
	}

	public static void beginTransaction(UserTransaction ut) throws ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}

	public static void endTransaction(UserTransaction ut) throws DatabaseException, ImplementationException {
		throw new UnsupportedOperationException("TODO");
	}

	public static void rollBack(UserTransaction ut) {
		throw new UnsupportedOperationException("TODO");
	}

	public static long createRequest(RequestBean request) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}

	public static void changeRequestState(RequestBean request, int fromState, int toState) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}

	public static RequestBean getRequest(long requestId) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}
}
