/*
 * Points the data source at a named in-memory H2 database, then drops and rebuilds its schema and
 * seed rows from schema.sql and clears the resource and rule caches before each test.
 */
package com.ibm.ts.snm.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.ts.snm.common.model.ResourceCache;
import com.ibm.ts.snm.common.rulemanager.RulesCache;

/**
 * Gives each test a fresh in-memory database holding the shipped schema and seed rows.
 */
public class TestDatabase {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so closing
	 * the connection in reset does not discard it.
	 */
	public static final String URL = "jdbc:h2:mem:snmtest;DB_CLOSE_DELAY=-1";

	static {
		// This is set when the class loads, before reset first calls DatasourceFactory.
		System.setProperty("snm.db.url", URL);
	}

	public static void reset() throws Exception {
		// The shared connection is closed before DROP ALL OBJECTS, so no open connection is left
		// over the old schema.
		DatasourceFactory.getConnection().close();
		try (Connection connection = DriverManager.getConnection(URL, "sa", "");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP ALL OBJECTS");
			statement.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
		}
		// The caches are cleared so that no entries from the previous test outlive the rebuilt
		// tables.
		ResourceCache.getResourceCache().reset();
		RulesCache.getRulesCache().reset();
	}
}
