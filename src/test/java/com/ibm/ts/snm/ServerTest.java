/*
 * Runs SIDVerification end to end against an SNMServer started in this JVM, and judges the result
 * from the log records written under SIDVerification's logger name. Each test resets the database
 * and runs the verification twice against one server. It then checks that no record is above INFO,
 * that 2 × calls records read "21396126: 200", that exactly two records equal "145479", and that
 * no test rows are left in the resource, rule, policy and request tables. The https test creates a
 * self-signed key pair with keytool, points the key and trust store properties at it, and writes a
 * user registry; tearDown clears these settings so later tests in the JVM do not inherit them.
 */
package com.ibm.ts.snm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.ts.snm.common.TestDatabase;
import com.ibm.ts.snm.common.utils.SIDVerification;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the web-service server in this JVM and runs SIDVerification against it twice, over http
 * and over https with a user registry.
 */
public class ServerTest {

	/**
	 * java.util.logging hands out one logger per name, so this is the logger SIDVerification logs
	 * to under its class name, and the handler sees its records.
	 */
	private static final Logger LOG = Logger.getLogger(SIDVerification.class.getName());

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<LogRecord> records = new ArrayList<LogRecord>();

	/**
	 * JUnit creates a new test instance for each test, so each test collects its records in a
	 * fresh list.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			records.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		LOG.setLevel(Level.FINE);
		LOG.addHandler(handler);
	}

	@After
	public void tearDown() {
		LOG.removeHandler(handler);
		// A null level makes the logger take its level from its parent again, undoing the FINE set
		// in setUp.
		LOG.setLevel(null);
		for (String property : new String[] { ContextHelper.REGISTRY_PROPERTY, "javax.net.ssl.keyStore",
				"javax.net.ssl.keyStorePassword", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" }) {
			System.clearProperty(property);
		}
		// This static field is set back so a value left by one test does not carry into the next.
		SIDVerification.HEADER_PROTOCOL = "http://";
	}

	/** 2 x (7 SSCC + 7 SGTIN calls). */
	@Test
	public void verifiesOverHttp() throws Exception {
		verify(14);
	}

	/** The same plus creating and deleting 2 policies, as an authenticated user over https. */
	@Test
	public void verifiesOverHttps() throws Exception {
		Path dir = tmp.getRoot().toPath();
		String keyStore = dir.resolve("snm.p12").toString();
		// The keytool of the running JDK makes a key pair with CN and SAN localhost, so a client
		// connecting to "localhost" accepts the certificate; the same file is used as the trust
		// store below.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "snm", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-keystore", keyStore, "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The registry holds the user that the credentials passed to verify below name.
		Path registry = Files.write(dir.resolve("registry"), "tester=secret:snmgroup\n".getBytes());
		System.setProperty("javax.net.ssl.keyStore", keyStore);
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", keyStore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty(ContextHelper.REGISTRY_PROPERTY, registry.toString());
		verify(18, "tester", "secret", "snmgroup");
		// a wrong password is answered with 401, and the verification fails
		HttpServer server = SNMServer.start(0);
		try {
			SIDVerification.main(new String[] { "localhost", "" + server.getAddress().getPort(), "tester", "wrong", "snmgroup" });
			fail("wrong password");
		} catch (Exception expected) {
			// The expected failure is told apart from any other by the 45502 id at the start of
			// its message.
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("45502"));
		} finally {
			server.stop(0);
		}
	}

	private void verify(int calls, String... credentials) throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		HttpServer server = SNMServer.start(0);
		List<String> args = new ArrayList<String>(List.of("localhost", "" + server.getAddress().getPort()));
		args.addAll(List.of(credentials));
		try {
			// Both runs use the same server and database, so the second run also checks that the
			// first left nothing behind.
			for (int run = 0; run < 2; run++) {
				SIDVerification.main(args.toArray(new String[0]));
			}
		} finally {
			server.stop(0);
		}
		int answered = 0;
		int passed = 0;
		for (LogRecord record : records) {
			// Any record above INFO, such as a warning, fails the test and shows its message.
			assertTrue(record.getMessage(), record.getLevel().intValue() <= Level.INFO.intValue());
			if (record.getMessage().startsWith("21396126")) {
				assertEquals("21396126: 200", record.getMessage());
				answered++;
			}
			passed += record.getMessage().equals("145479") ? 1 : 0;
		}
		// calls is counted per run, so two runs must give twice that many answered records.
		assertEquals(2 * calls, answered);
		assertEquals(2, passed);
		// The '*.*' resource is left out of the count; any other row left in these four tables
		// means a run did not clean up.
		try (Connection connection = DriverManager.getConnection(TestDatabase.URL, "sa", "");
				ResultSet rs = connection.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM SERIALID.SID_RESOURCE"
						+ " WHERE RESOURCE_IDENTIFIER <> '*.*') + (SELECT COUNT(*) FROM SERIALID.SID_RULE)"
						+ " + (SELECT COUNT(*) FROM SERIALID.SID_POLICY) + (SELECT COUNT(*) FROM SERIALID.REQUEST)")) {
			rs.next();
			assertEquals("test rows left", 0, rs.getInt(1));
		}
	}
}
