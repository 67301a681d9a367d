// Stand-in for the framework's database layer's statement factory (the product library is not available).
package com.ibm.rfidic.utils.db;

/**
 * Creates statements on the connection of the data source it came from.
 */
public interface PreparedStmtFactory
{
	ParametrizedQuery createPreparedStatement(String sql) throws DatabaseException;

	/** INSERT INTO table (all columns but the generated key, in table order) VALUES (?,...). */
	ParametrizedQuery getInsertGeneratedKeyStatement(String table) throws DatabaseException;

	/** DELETE FROM table WHERE primary key = ?. */
	ParametrizedQuery getDeleteStatement(String table) throws DatabaseException;
}
