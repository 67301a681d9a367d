// Stand-in for the framework's database layer's checked exception (the product library is not available).
package com.ibm.rfidic.utils.db;

import java.sql.SQLException;

/**
 * A database failure; carries the vendor error code of the underlying SQLException, if any.
 */
public class DatabaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final SQLException sqlException;

	public DatabaseException(String message)
	{
		super(message);
		this.sqlException = null;
	}

	public DatabaseException(SQLException e)
	{
		this(e.getMessage(), e);
	}

	public DatabaseException(String message, SQLException e)
	{
		super(message, e);
		this.sqlException = e;
	}

	/** Vendor error code of the SQLException, 0 when there is none. */
	public int getErrorCode()
	{
		return (sqlException == null) ? 0 : sqlException.getErrorCode();
	}

	public SQLException getSQLException()
	{
		return sqlException;
	}
}
