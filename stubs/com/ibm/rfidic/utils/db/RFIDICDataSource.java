// Stand-in for the framework's data source of the application server (the product library is not available):
// wraps one JDBC connection (auto-commit off) of the current thread.
package com.ibm.rfidic.utils.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * The data source of one thread: commit, abort and close act on all work done through it since the
 * last commit or abort. Close rolls back what is not committed.
 */
public class RFIDICDataSource
{
	/** H2's error code for a unique index or primary key violation. */
	private static final int UNIQUE_VIOLATION = 23505;

	/** H2 has no LOCK TABLE; a SELECT ... FOR UPDATE on the table takes its place. */
	private static final Pattern LOCK_TABLE = Pattern.compile(
			"\\s*LOCK\\s+TABLE\\s+(\\S+)\\s+IN\\s+EXCLUSIVE\\s+MODE\\s*", Pattern.CASE_INSENSITIVE);

	private final DatasourceFactory factory;

	private Connection connection;

	RFIDICDataSource(DatasourceFactory factory, Connection connection)
	{
		this.factory = factory;
		this.connection = connection;
	}

	boolean isClosed()
	{
		try
		{
			return connection == null || connection.isClosed();
		}
		catch (SQLException e)
		{
			return true;
		}
	}

	private Connection con() throws DatabaseException
	{
		if (connection == null)
		{
			throw new DatabaseException("The data source is closed");
		}
		return connection;
	}

	public PreparedStmtFactory getPreparedStmtFactory() throws DatabaseException
	{
		con();
		return new StmtFactory();
	}

	public DatasourceFactory getDatasouceFactory()
	{
		return factory;
	}

	public void commit() throws DatabaseException
	{
		try
		{
			con().commit();
		}
		catch (SQLException e)
		{
			throw new DatabaseException(e);
		}
	}

	/** Rolls back; does nothing when the data source is already closed. */
	public void abort() throws DatabaseException
	{
		if (connection == null)
		{
			return;
		}
		try
		{
			connection.rollback();
		}
		catch (SQLException e)
		{
			throw new DatabaseException(e);
		}
	}

	/** Rolls back what is not committed and closes the connection. */
	public void close() throws DatabaseException
	{
		if (connection == null)
		{
			return;
		}
		Connection con = connection;
		connection = null;
		DatasourceFactory.release(this);
		try
		{
			if (!con.isClosed())
			{
				con.rollback();
				con.close();
			}
		}
		catch (SQLException e)
		{
			throw new DatabaseException(e);
		}
	}

	public int getUniqueConstraintViolationError()
	{
		return UNIQUE_VIOLATION;
	}

	public int update(String sql, Object[] params) throws DatabaseException
	{
		return new Query(sql, null).update(params);
	}

	public Object runQuery(String sql, ResultSetHandler<?> handler) throws DatabaseException
	{
		return new Query(sql, null).run(handler);
	}

	private class StmtFactory implements PreparedStmtFactory
	{
		public ParametrizedQuery createPreparedStatement(String sql) throws DatabaseException
		{
			return new Query(sql, null);
		}

		public ParametrizedQuery getInsertGeneratedKeyStatement(String table) throws DatabaseException
		{
			String key = null;
			List<String> columns = new ArrayList<String>();
			try (ResultSet rs = metaData().getColumns(null, schemaOf(table), nameOf(table), null))
			{
				while (rs.next())
				{
					String column = rs.getString("COLUMN_NAME");
					if (key == null && "YES".equals(rs.getString("IS_AUTOINCREMENT")))
					{
						key = column;
					}
					else
					{
						columns.add(column);
					}
				}
			}
			catch (SQLException e)
			{
				throw new DatabaseException(e);
			}
			if (key == null)
			{
				key = primaryKey(table).get(0);
				columns.remove(key);
			}
			StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (");
			StringBuilder values = new StringBuilder(") VALUES (");
			for (int i = 0; i < columns.size(); i++)
			{
				sql.append(i == 0 ? "" : ", ").append(columns.get(i));
				values.append(i == 0 ? "?" : ",?");
			}
			return new Query(sql.append(values).append(")").toString(), key);
		}

		public ParametrizedQuery getDeleteStatement(String table) throws DatabaseException
		{
			StringBuilder sql = new StringBuilder("DELETE FROM " + table + " WHERE ");
			List<String> pk = primaryKey(table);
			for (int i = 0; i < pk.size(); i++)
			{
				sql.append(i == 0 ? "" : " AND ").append(pk.get(i)).append(" = ?");
			}
			return new Query(sql.toString(), null);
		}

		private List<String> primaryKey(String table) throws DatabaseException
		{
			TreeMap<Short, String> keys = new TreeMap<Short, String>();
			try (ResultSet rs = metaData().getPrimaryKeys(null, schemaOf(table), nameOf(table)))
			{
				while (rs.next())
				{
					keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			catch (SQLException e)
			{
				throw new DatabaseException(e);
			}
			if (keys.isEmpty())
			{
				throw new DatabaseException("No primary key found for table " + table);
			}
			return new ArrayList<String>(keys.values());
		}

		private DatabaseMetaData metaData() throws SQLException, DatabaseException
		{
			return con().getMetaData();
		}

		private String schemaOf(String table)
		{
			int dot = table.indexOf('.');
			return (dot < 0) ? null : table.substring(0, dot).toUpperCase();
		}

		private String nameOf(String table)
		{
			return table.substring(table.indexOf('.') + 1).toUpperCase();
		}
	}

	private class Query implements ParametrizedQuery
	{
		private final String sql;

		/** Name of the generated key column, null when not known. */
		private final String keyColumn;

		Query(String sql, String keyColumn)
		{
			Matcher m = LOCK_TABLE.matcher(sql);
			this.sql = m.matches() ? "SELECT * FROM " + m.group(1) + " FOR UPDATE" : sql;
			this.keyColumn = keyColumn;
		}

		public String getSQL()
		{
			return sql;
		}

		public Object run(ResultSetHandler<?> handler) throws DatabaseException
		{
			return run(handler, (Object[]) null);
		}

		public Object run(ResultSetHandler<?> handler, Object... params) throws DatabaseException
		{
			try (PreparedStatement ps = con().prepareStatement(sql))
			{
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery())
				{
					return handler.handle(rs);
				}
			}
			catch (SQLException e)
			{
				throw new DatabaseException(e);
			}
		}

		public int update(Object... params) throws DatabaseException
		{
			try (PreparedStatement ps = con().prepareStatement(sql))
			{
				bind(ps, params);
				if (ps.execute())
				{
					ps.getResultSet().close();
					return 0;
				}
				return ps.getUpdateCount();
			}
			catch (SQLException e)
			{
				throw new DatabaseException(e);
			}
		}

		public int insertAndReturnGenKey(Object... params) throws DatabaseException
		{
			try (PreparedStatement ps = (keyColumn == null)
					? con().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
					: con().prepareStatement(sql, new String[] { keyColumn }))
			{
				bind(ps, params);
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys())
				{
					if (!rs.next())
					{
						throw new DatabaseException("No generated key returned by " + sql);
					}
					return rs.getInt(1);
				}
			}
			catch (SQLException e)
			{
				throw new DatabaseException(e);
			}
		}

		private void bind(PreparedStatement ps, Object[] params) throws SQLException
		{
			if (params == null)
			{
				return;
			}
			for (int i = 0; i < params.length; i++)
			{
				Object param = params[i];
				if (param instanceof Boolean)
				{
					param = ((Boolean) param).booleanValue() ? "Y" : "N";
				}
				ps.setObject(i + 1, param);
			}
		}
	}
}
