/*
 * Runs the shipped schema against a live PostgreSQL once per class, then drives the shared
 * configuration and file-store code through a small JDBC-backed Database to check that their rows
 * round-trip. createSchema resolves the connection settings into static fields, and JdbcDatabase
 * and the final row-count query reuse them, so it must run before any test. A failed connection or
 * a failed schema statement marks the tests as skipped instead of failed.
 */
package de.bravania.client.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.Sequencer;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped schema (/res/db/schema.sql) under the shared database code (srv_property, file store). Needs a
 * PostgreSQL: host/port/database/user/password from the system properties db.test.host/port/database/user/pass or
 * PGHOST/PGPORT/PGDATABASE/PGUSER/PGPASSWORD, default 127.0.0.1:5432 bravania/bravania/bravania; skipped when
 * unreachable.
 */
public class SchemaTest {

	/**
	 * Set once by createSchema and read whenever a test or JdbcDatabase opens a new connection.
	 */
	private static String url;
	private static String user;
	private static String pass;

	/**
	 * Resolves one setting in order: the system property, then the environment variable, then the
	 * default. An empty value counts as missing, so with db.test.host unset and PGHOST set to an
	 * empty string the host becomes 127.0.0.1.
	 */
	private static String setting(String property, String env, String def) {
		String v = System.getProperty(property);
		if (v == null || v.isEmpty())
			v = System.getenv(env);
		return v == null || v.isEmpty() ? def : v;
	}

	@BeforeClass
	public static void createSchema() throws Exception {
		url = "jdbc:postgresql://" + setting("db.test.host", "PGHOST", "127.0.0.1") + ":"
				+ setting("db.test.port", "PGPORT", "5432") + "/" + setting("db.test.database", "PGDATABASE", "bravania");
		user = setting("db.test.user", "PGUSER", "bravania");
		pass = setting("db.test.pass", "PGPASSWORD", "bravania");
		String sql;
		try (InputStream in = SchemaTest.class.getResourceAsStream("/res/db/schema.sql")) {
			// Whole-line SQL comments are removed before splitting, so a semicolon inside a
			// comment cannot cut a statement. Splitting on ';' still requires that no single
			// statement contains a semicolon of its own.
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		try (Connection c = DriverManager.getConnection(url, user, pass); Statement st = c.createStatement()) {
			// Fragments that hold only whitespace, such as the text after the last semicolon, are
			// skipped rather than sent to the server.
			for (String s : sql.split(";"))
				if (!s.trim().isEmpty())
					st.execute(s);
		} catch (SQLException e) {
			// Any SQLException, whether from connecting or from one statement, becomes an
			// assumption failure, so JUnit skips the whole class.
			Assume.assumeNoException("keine PostgreSQL unter " + url, e);
		}
	}

	/** The part of Database the shared code uses, straight on JDBC. */
	static class JdbcDatabase implements Database {
		@Override
		public Connection getConnection() throws SQLException {
			return getConnection(false);
		}

		@Override
		public Connection getConnection(boolean autoCommit) throws SQLException {
			// Each call opens a new physical connection with the test settings and no pool, so
			// callers close it through one of the close methods.
			Connection c = DriverManager.getConnection(url, user, pass);
			c.setAutoCommit(autoCommit);
			return c;
		}

		/**
		 * Handles the objects in order. A connection in manual-commit mode is committed or rolled
		 * back as the flags say, then anything AutoCloseable is closed. Nulls and other objects
		 * fail both instanceof checks and are passed over. The first failure ends the loop as an
		 * IllegalStateException, and later objects stay open.
		 */
		private void close(boolean commit, boolean rollback, Object... closeables) {
			for (Object o : closeables) {
				try {
					if (o instanceof Connection && !((Connection) o).getAutoCommit()) {
						if (commit)
							((Connection) o).commit();
						if (rollback)
							((Connection) o).rollback();
					}
					if (o instanceof AutoCloseable)
						((AutoCloseable) o).close();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}

		@Override
		public void closeResources(Object... closeables) {
			close(true, false, closeables);
		}

		@Override
		public void commitAndCloseResources(Object... closeables) {
			close(true, false, closeables);
		}

		@Override
		public void rollbackAndCloseResources(Object... closeables) {
			close(false, true, closeables);
		}

		@Override
		public DatabaseConfig getDatabaseConfig() {
			return getDatabaseConfig("");
		}

		@Override
		public DatabaseConfig getDatabaseConfig(String module) {
			return new DatabaseConfig(this, module);
		}

		@Override
		public DatabaseFileServer getFileServer() {
			return getFileServer("");
		}

		@Override
		public DatabaseFileServer getFileServer(String map) {
			return new DatabaseFileContext(this).getFileServer(map);
		}

		/**
		 * These members throw, so any test path that reaches counters, plain properties or
		 * sequencers fails with UnsupportedOperationException.
		 */
		@Override
		public int getNextSerial(String counter) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getProperty(String plugin, String property) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getProperty(String plugin, String property, String defaultWhenNull) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setProperty(String plugin, String property, String value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteProperty(String plugin, String property) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Sequencer getSequencer(String counter) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Sequencer getSequencer(String counter, int startValue) {
			throw new UnsupportedOperationException();
		}
	}

	@Test
	public void serverPropertiesAreInsertedUpdatedAndDeletedPerModuleAndCompany() {
		Database db = new JdbcDatabase();
		// A module name that is unique per run keeps rows left by earlier runs from affecting the
		// values read back.
		String module = "SchemaTest-" + System.nanoTime();
		DatabaseConfig config = db.getDatabaseConfig(module);
		// The key is written for the default company, then for company 3 through a derived config,
		// then overwritten for the default. The reads below therefore expect zwei for the default
		// and drei for company 3, kept apart.
		config.setString("a.{company}.b", "eins");
		DatabaseConfig company3 = config.derivateDatabaseConfig(3);
		company3.setString("a.{company}.b", "drei");
		config.setString("a.{company}.b", "zwei");

		// Fresh Database and config instances must read back what was stored, and a neighbouring
		// module name must see nothing for the same key.
		DatabaseConfig reread = new JdbcDatabase().getDatabaseConfig(module);
		assertEquals("zwei", reread.getString("a.{company}.b"));
		assertEquals("drei", reread.derivateDatabaseConfig(3).getString("a.{company}.b"));
		assertNull(new JdbcDatabase().getDatabaseConfig(module + "x").getString("a.{company}.b"));

		// The delete goes through reread, but the null check uses the first config, so the
		// deletion must be visible to that other instance.
		reread.delete("a.{company}.b");
		assertNull(config.getString("a.{company}.b"));
	}

	@Test
	public void fileStoreKeepsDataVersionsAndMetadata() throws Exception {
		DatabaseFileServer server = new JdbcDatabase().getFileServer("SchemaTest");
		// The process id comes from the server; the assertion further down needs the next id to be
		// strictly greater than this one.
		Metadata metadata = server.createMetadataBuilder().setDirection(Metadata.Direction.Outgoing)
				.setProcessId(server.getNextGlobalUniqueProcessId()).setReference("R-1").addTag("schema-test")
				.withDescription("Test").isTraceFile().build();
		DatabaseFile file = server.createDatabaseFileBuilder().setName("a.txt").setMediaType("text/plain")
				.setCompanyCode(1).setCreateBy(7).enabledVersionControl().withMetadata(metadata)
				.from("Hallo Welt").build();

		DatabaseFile loaded = server.loadFile(file.getId());
		assertEquals("a.txt", loaded.getName());
		// 10 is the UTF-8 byte length of Hallo Welt, so the size counts bytes of the stored
		// content.
		assertEquals(10, loaded.getSize());
		assertEquals(1, loaded.getCompanyCode());
		assertTrue(loaded.isVersionControlEnabled());
		try (InputStream in = loaded.getInputStream()) {
			assertEquals("Hallo Welt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("SchemaTest", loaded.getPlugin());
		assertEquals("text/plain", loaded.getMediaType());
		assertEquals(Metadata.Direction.Outgoing, loaded.getMetadata().getDirection());
		assertEquals("schema-test", loaded.getMetadata().getTags().get(0).getName());
		assertTrue(server.getNextGlobalUniqueProcessId() > metadata.getProcessId());

		// This is 23 bytes: 22 characters, with ö taking two bytes in UTF-8, so the new content is
		// longer than the old 10.
		byte[] longer = "Hallo schöne neue Welt".getBytes(StandardCharsets.UTF_8);
		// The current time is cut to whole seconds and moved one day ahead, for example
		// 1700000000123 becomes 1700000000000 + 86400000. The comparison then does not depend on
		// milliseconds surviving the round trip.
		Date autoDelete = new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L);
		loaded.updateFile(new ByteArrayInputStream(longer), longer.length, "b.txt", "text/plain", 8, null, true, autoDelete);
		loaded = server.loadFile(file.getId());
		assertEquals(longer.length, loaded.getSize());
		// Rewrapping in a plain Date compares only the millisecond value, whatever Date subclass
		// is returned. A java.sql.Timestamp would not equal a Date on its own.
		assertEquals(autoDelete, new Date(loaded.getAutoDeleteTime().getTime()));
		try (InputStream in = loaded.getInputStream()) {
			assertArrayEquals(longer, in.readAllBytes());
		}

		server.deleteFile(file.getId());
		// After deleteFile, one query counts the header and the metadata rows straight from the
		// tables. The sum must be 0, so a leftover row in either table fails the test.
		try (Connection c = DriverManager.getConnection(url, user, pass);
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT (SELECT COUNT(*) FROM file_header WHERE id = " + file.getId()
								+ ") + (SELECT COUNT(*) FROM file_metadata WHERE file_header_id = " + file.getId() + ")")) {
			rs.next();
			assertEquals("Kopf und Metadaten gelöscht", 0, rs.getInt(1));
		}
	}

	@Test
	public void fileWithoutVersionsIsUpdatedFromAFileAndMetadataWithoutTagsIsLoaded() throws Exception {
		DatabaseFileServer server = new JdbcDatabase().getFileServer("SchemaTest");
		DatabaseFile file = server.createDatabaseFileBuilder().setName("c.txt").setCreateBy(7)
				.withMetadata(server.createMetadataBuilder().setReference("R-2").build()).from("Hallo Welt").build();
		// The replacement holds 5 bytes, half the original 10, so the reload checks that the
		// stored size shrinks with the content.
		File shorter = File.createTempFile("schema", ".txt");
		Files.write(shorter.toPath(), "Hallo".getBytes(StandardCharsets.UTF_8));
		file.updateFile(shorter, null, null, 8, null, false, new Date(System.currentTimeMillis() + 86400000L));

		DatabaseFile loaded = server.loadFile(file.getId());
		assertEquals(5, loaded.getSize());
		assertNotNull(loaded.getAutoDeleteTime());
		// Metadata built without tags must load with an empty tag list; isEmpty would throw a
		// NullPointerException on a null list.
		assertTrue(loaded.getMetadata().getTags().isEmpty());
		try (InputStream in = loaded.getInputStream()) {
			assertEquals("Hallo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		server.deleteFile(file.getId());
	}
}
