// Stand-in for the framework's database layer's prepared statement (the product library is not available).
package com.ibm.rfidic.utils.db;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * One SQL statement. Parameters are bound in order; null or no parameters is allowed.
 * Boolean parameters are bound as 'Y' / 'N'.
 */
public interface ParametrizedQuery
{
	Object run(ResultSetHandler<?> handler) throws DatabaseException;

	Object run(ResultSetHandler<?> handler, Object... params) throws DatabaseException;

	int update(Object... params) throws DatabaseException;

	/** Runs the insert and returns the generated key. */
	int insertAndReturnGenKey(Object... params) throws DatabaseException;

	String getSQL();
}
