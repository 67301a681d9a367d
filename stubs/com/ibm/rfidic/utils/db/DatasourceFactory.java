// Stand-in for the framework's data-source factory of the application server (the product library is not
// available): one JDBC connection per thread on H2, auto-commit off.
package com.ibm.rfidic.utils.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out the data source bound to the current thread. The same object is returned until it is
 * closed; after that the next call opens a new connection.
 * <p>
 * System properties: snm.db.url (default jdbc:h2:./data/snm;AUTO_SERVER=TRUE), snm.db.user
 * (default sa), snm.db.password (default empty).
 */
public class DatasourceFactory
{
	public static final String DEFAULT_URL = "jdbc:h2:./data/snm;AUTO_SERVER=TRUE";

	private static final DatasourceFactory INSTANCE = new DatasourceFactory();

	private static final ThreadLocal<RFIDICDataSource> current = new ThreadLocal<RFIDICDataSource>();

	private DatasourceFactory()
	{
	}

	public static RFIDICDataSource getConnection() throws DatabaseException
	{
		RFIDICDataSource ds = current.get();
		if (ds == null || ds.isClosed())
		{
			ds = new RFIDICDataSource(INSTANCE, openConnection());
			current.set(ds);
		}
		return ds;
	}

	/** Called by a data source when it is closed. */
	static void release(RFIDICDataSource ds)
	{
		if (current.get() == ds)
		{
			current.remove();
		}
	}

	private static Connection openConnection() throws DatabaseException
	{
		String url = System.getProperty("snm.db.url", DEFAULT_URL);
		try
		{
			Connection con = DriverManager.getConnection(url, System.getProperty("snm.db.user", "sa"),
					System.getProperty("snm.db.password", ""));
			con.setAutoCommit(false);
			return con;
		}
		catch (SQLException e)
		{
			throw new DatabaseException(e);
		}
	}

	public boolean isDB2()
	{
		return false;
	}

	public boolean isInformix()
	{
		return false;
	}
}
