/*
 * Holds the state shared by all fileservers of one database: the database, one tag factory built
 * around this context, the number of days tracefiles are kept, and a cache of one fileserver per
 * service name. getFileServer creates a fileserver on first request and returns the same instance
 * afterwards, so every caller for a service shares it and this context.
 */
package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.impl.DefaultDatabaseFileServer;
import de.bravania.shared.db.file.impl.DefaultTagFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Gemeinsamer Zustand der Datenbank-Fileserver einer Datenbank: Datenbank,
 * Tag-Fabrik, Aufbewahrungsdauer der Tracefiles und ein Fileserver je
 * Dienst (Spalte plugin)
 */
public class DatabaseFileContext {

	public static final Logger logger = Logger.getLogger(DatabaseFileContext.class);

	/** Vorgabe wie ServerConfigurationParameter.DATABASE_FILESERVER_TRACEFILES_KEEP_DAYS */
	public static final int DEFAULT_TRACEFILES_KEEP_DAYS = 90;

	private final Database database;
	private final DefaultTagFactory tagFactory;
	private final Map<String, DatabaseFileServer> fileServers = new HashMap<String, DatabaseFileServer>();
	/**
	 * Volatile so that a value set through setTracefilesKeepDays is seen by other threads without
	 * locking; it starts at 90 days.
	 */
	private volatile int tracefilesKeepDays = DEFAULT_TRACEFILES_KEEP_DAYS;

	public DatabaseFileContext(Database database) {
		this.database = database;
		this.tagFactory = new DefaultTagFactory(this);
	}

	public Database getDatabase() {
		return database;
	}

	public DefaultTagFactory getTagFactoryImpl() {
		return tagFactory;
	}

	public int getTracefilesKeepDays() {
		return tracefilesKeepDays;
	}

	public void setTracefilesKeepDays(int tracefilesKeepDays) {
		this.tracefilesKeepDays = tracefilesKeepDays;
	}

	/** @return der Fileserver fuer den Dienst (Spalte plugin) */
	public synchronized DatabaseFileServer getFileServer(String serviceName) {
		// Null is mapped to the empty string, so null and "" share one cached fileserver. The
		// method is synchronized so two threads cannot create two servers for the same name.
		if (serviceName == null)
			serviceName = "";
		DatabaseFileServer fileServer = fileServers.get(serviceName);
		if (fileServer == null) {
			fileServer = new DefaultDatabaseFileServer(this, serviceName);
			fileServers.put(serviceName, fileServer);
		}
		return fileServer;
	}
}
