/*
 * Provides the client's PostgreSQL access through a Proxool connection pool, along with helpers to
 * close JDBC resources, read and write the srv_property key-value table, create sequencers, and
 * hand out per-module file servers and configs. startEngine registers the engine for server
 * connection events. serverConnected then reads the database settings from the server properties
 * and registers the pool. getConnection opens connections through the pool alias, so it relies on
 * that registration having succeeded. The property methods borrow a connection, work in
 * manual-commit mode and release everything through closeResources.
 */
package de.bravania.client.db;

import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.DatabaseException;
import de.bravania.shared.db.Sequencer;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.impl.DefaultSequencer;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;

/**
 * Diese Klasse kapselt die Datenbankverbindungen.
 *
 */
public class DatabaseEngine extends AbstractEngine implements
        ServerConnectionListener, Database {

    private static Logger logger = Logger.getLogger(DatabaseEngine.class);

    /**
     * The same alias serves as the JDBC URL in getConnection and as the prefix of the registration
     * URL in configureProxool, so both must match.
     */
    private static final String PROXOOL_ALIAS = "proxool.maindb";
    
    /**
     * Referenz auf die Client-Instanz.
     */
    private Client client;

    /**
     * These fields hold the last applied connection settings. serverConnected compares against
     * them to decide whether to rebuild the pool, and a null dbHost means no pool has been
     * configured yet.
     */
    private String dbHost;
    private String dbPassword;
    private String dbUser;
    private String dbName;
    private String dbPort;

	/**
	 * Caches one DatabaseConfig per module name, with null normalised to the empty string by
	 * getDatabaseConfig.
	 */
	private Map<String, DatabaseConfig> databaseConfigs = new HashMap<String, DatabaseConfig>();

    private DatabaseFileContext databaseFileContext;
    
    public DatabaseEngine(Client client) {
    	this.client = client;    	 
    	this.databaseFileContext = new DatabaseFileContext(this);
    }

    /**
     * {@inheritDoc}
     */
    public void startEngine() throws EngineException {
    	setEngineState(Engine.EngineState.STARTING);
    	// Registering before the state becomes STARTED lets later serverConnected callbacks reach
    	// this engine.
    	client.getServerEngine().addServerConnectionListener(this);
    	setEngineState(Engine.EngineState.STARTED);
    }

    /**
     * {@inheritDoc}
     */
    public void shutdownEngine(boolean wait) throws EngineException {
        // The wait flag is not consulted, and the pool shutdown runs directly.
        ProxoolFacade.shutdown();
    }

    /**
     * {@inheritDoc}
     * 
     */
    public void serverConnected(String remoteHost) {
        try {
            Properties serverProperties = client.getServerEngine()
                    .getServerProperties();
            String dbHost, dbName, dbPort, dbUser, dbPassword;

            // The host comes from the connecting server, not from the properties, so the database
            // is expected on the same host as the server.
            dbHost = remoteHost;
            dbName = serverProperties.getProperty("db.database");
            dbPort = serverProperties.getProperty("db.port");
            dbUser = serverProperties.getProperty("db.user");
            String dbPassCrypted = serverProperties.getProperty("db.pass");
            // Entschluesseln
            dbPassword = Crypter.decrypt(dbPassCrypted);
            // On the first call this.dbHost is null, so the comparison is true and the pool gets
            // configured. Reconnecting with identical values skips reconfiguration, while a change
            // such as the port going from 5432 to 5433 rebuilds the pool and logs a warning.
            if (!dbHost.equals(this.dbHost) || !dbName.equals(this.dbName) ||
                    !dbPort.equals(this.dbPort) || !dbUser.equals(this.dbUser)
                    || !dbPassword.equals(this.dbPassword)) {
                if (this.dbHost == null) {
                    logger.info("Initialisiere den ConnectionPool");
                } else {
                    logger.warn("Neu-Initialisierung des ConnectionPools");
                }
                // configureProxool reads these fields, so they have to be assigned before it is
                // called.
                this.dbHost = dbHost;
                this.dbName = dbName;
                this.dbPort = dbPort;
                this.dbUser = dbUser;
                this.dbPassword = dbPassword;
                configureProxool();
            }
        } catch (CrypterException | ProxoolException e) {
            logger.error(
                    "Fehler bei der Initialisierung des ConnectionPools", e);
        }
    }

    /**
     * Leere Implementierung.
     * 
     * {@inheritDoc}
     */
    public void serverDisconnected(String remoteHost) {
    }

    public Connection getConnection() throws SQLException {
    	return getConnection(false);
    }
    
    /**
     * getConnection() passes false here, so callers must commit explicitly, for example through
     * commitAndCloseResources.
     */
    public Connection getConnection(boolean autoCommit) throws SQLException {
        final Connection con = DriverManager.getConnection(PROXOOL_ALIAS);
        con.setAutoCommit(autoCommit);
        return con;
    }

    public DatabaseFileServer getFileServer() {
    	return getFileServer("");
    }
    
    public DatabaseFileServer getFileServer(String serviceName) {
    	// Normalising null to the empty string means getFileServer() and getFileServer(null)
    	// return the same server.
    	if (serviceName == null) serviceName = "";
    	return databaseFileContext.getFileServer(serviceName);
    }
    
    public void closeResources(Object ... resources) {
    	closeResources(0, resources);
    }
    
    public void commitAndCloseResources(Object ... resources) {
    	closeResources(1, resources);
    }

    public void rollbackAndCloseResources(Object ... resources) {
    	closeResources(2, resources);
    }

    /**
     * The flag means 0 to only close, 1 to commit then close, and 2 to roll back then close, and
     * it applies only to connections. Null entries are skipped so that finally blocks can pass
     * variables that were never assigned. Objects of other types are ignored, and each
     * SQLException is swallowed so the remaining resources still get closed. Callers pass result
     * set, statement and connection in that order so the connection closes last.
     */
    private void closeResources(int commitRollbackFlag, Object ... resources) {
    	if (commitRollbackFlag < 0 || commitRollbackFlag > 2) {
    		throw new IllegalArgumentException("commitRollbackFlag darf nur 0, 1 oder 2 sein. Es ist jedoch " + commitRollbackFlag);
    	}
    	for (Object object : resources) {
    		if (object == null) continue;
    		if (object instanceof Connection) {
    			Connection con = (Connection) object;
    			try {
    				// Commit or rollback runs only on a connection that is still open.
    				if (!con.isClosed()) {
	    				switch (commitRollbackFlag) {
	    					case 1: con.commit(); break;
	    					case 2: con.rollback(); break;
	    				}
        				con.close();
    				}
    			} catch (SQLException e) {
    				// Muss nicht behandelt werden            				
    			}
			} else if (object instanceof PreparedStatement) {
    			PreparedStatement ps = (PreparedStatement) object;
    			try {
    				if (!ps.isClosed()) {
        				ps.close();
    				}
    			} catch (SQLException e) {
    				// Muss nicht behandelt werden            				
    			}
			} else if (object instanceof ResultSet) {
    			ResultSet rs = (ResultSet) object;
    			try {
    				if (!rs.isClosed()) {
        				rs.close();
    				}
    			} catch (SQLException e) {
    				// Muss nicht behandelt werden            				
    			}
			}
    	}
    }
    
	public String getProperty(String module, String key) throws DatabaseException {
		return getProperty(module, key, null);
	}
	
	/**
	 * Returns defaultValue only when no row matches. A matching row whose value is SQL NULL yields
	 * null instead. The read-only transaction is simply closed, without a commit.
	 */
	public String getProperty(String plugin, String key, String defaultValue) throws DatabaseException {
		if (plugin == null) plugin = "";
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = getConnection(false);
			ps = c.prepareStatement(
					"SELECT property_value FROM srv_property WHERE plugin=? AND property_key=?");
			ps.setString(1, plugin);
			ps.setString(2, key);
			rs = ps.executeQuery();
			if (!rs.next()) return defaultValue;
			return rs.getString(1);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			closeResources(rs, ps, c);
		}
	}

	/**
	 * Synchronisation keeps two calls on this instance from both seeing a missing key and both
	 * inserting. The method checks for an existing row, then updates or inserts.
	 */
	public synchronized void setProperty(String module, String key, String value) throws DatabaseException {
		if (module == null) module = "";
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = getConnection(false);
			boolean exists = false;
			
			ps = c.prepareStatement(
					"SELECT 1 FROM srv_property WHERE plugin=? AND property_key=?");
			ps.setString(1, module);
			ps.setString(2, key);
			rs = ps.executeQuery();
			exists = rs.next();
			// The first statement and result set are closed here because ps and rs are reassigned,
			// and the finally block only sees the last objects.
			ps.close();
			rs.close();
			
			if (exists) {
				ps = c.prepareStatement(
						"UPDATE srv_property SET property_value=?, lastchange=NOW() WHERE plugin=? AND property_key=?");
				ps.setString(1, value);
				ps.setString(2, module);
				ps.setString(3, key);
			} else {
				ps = c.prepareStatement(
						"INSERT INTO srv_property (plugin, property_key, property_value, lastchange) VALUES (?,?,?,NOW())");
				ps.setString(1, module);
				ps.setString(2, key);
				ps.setString(3, value);
			}
			ps.executeUpdate();
			ps.close();
			// After a successful commit, the rollback in the finally block has nothing left to
			// undo. On an exception it discards the partial work instead.
			c.commit();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			rollbackAndCloseResources(rs, ps, c);
		}
	}

	public void deleteProperty(String module, String key) throws DatabaseException {
		if (module == null) module = "";
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = getConnection(false);
			ps = c.prepareStatement(
					"DELETE FROM srv_property WHERE plugin=? AND property_key=?");
			ps.setString(1, module);
			ps.setString(2, key);
			// Deleting a key that does not exist affects zero rows and raises no error.
			ps.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			rollbackAndCloseResources(rs, ps, c);
		}
	}
	
	public Sequencer getSequencer(String name) {
		// Each call creates a new DefaultSequencer, so getNextSerial builds a fresh one for every
		// number it fetches.
		return new DefaultSequencer(this, name);
	}

	public Sequencer getSequencer(String name, int startValue) {
		return new DefaultSequencer(this, name, startValue);
	}

	public int getNextSerial(String name) throws DatabaseException {
		return getSequencer(name).nextSequence();
	}
	
	public DatabaseConfig getDatabaseConfig() {
		return getDatabaseConfig(null);
	}
	
	public DatabaseConfig getDatabaseConfig(String moduleName) {
		if (moduleName == null) moduleName = "";
		// Configs are created lazily and cached, so getDatabaseConfig() and getDatabaseConfig("")
		// return the same instance.
		DatabaseConfig config = databaseConfigs.get(moduleName);
		if (config == null) {
			config = new DatabaseConfig(this, moduleName);
			databaseConfigs.put(moduleName, config);
		}
		return config;
	}
	
    /**
     * Initialisiert den Proxool-Treiber basierend auf den Informationen in den
     * Server-Eigenschaften.
     * 
     * @throws ProxoolException
     *             Es trat ein Fehler bei der Initialisierung auf.
     */
    private void configureProxool() throws ProxoolException {
        logger.debug("Konfiguiere Proxool");
        String driverUrl = "jdbc:postgresql";
        String driverClass = "org.postgresql.Driver";
        // driverClass and driverUrl are constants assigned just above, and dbName is not part of
        // this check.
        if (dbHost == null || dbUser == null || driverClass == null
                || driverUrl == null || dbPort == null || dbPassword == null) {
            throw new ProxoolException(
                    "Fehlende Angaben f\u00fcr den Verbindungsaufbau");
        }

        // org.postgresql.Driver
        // jdbc:postgresql://server:port/db

        try {
        	// Loading the Proxool driver lets DriverManager resolve the alias URL used in
        	// getConnection.
        	Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");

            Properties proxoolConfig = new Properties();
            // The pool holds at most 10 connections, tests them with a trivial query, and treats
            // 1800000 ms (30 minutes) as the maximum active time.
            proxoolConfig.setProperty("proxool.maximum-connection-count", "10");
            proxoolConfig.setProperty("proxool.house-keeping-test-sql",
                    "select CURRENT_DATE");
            proxoolConfig.setProperty("proxool.maximum-active-time", "1800000");
            proxoolConfig.setProperty("user", dbUser);
            proxoolConfig.setProperty("password", dbPassword);
            if (logger.isTraceEnabled())
                proxoolConfig.setProperty("trace", "true");

            StringBuilder jdbcDriverUrl = new StringBuilder(driverUrl);
            jdbcDriverUrl.append("://").append(dbHost);
            jdbcDriverUrl.append(':').append(dbPort);
            jdbcDriverUrl.append('/').append(dbName);

            String url = PROXOOL_ALIAS + ":" +
                    driverClass + ":" + jdbcDriverUrl.toString();

            logger.debug("URL der Datenbankverbindung: " + url);

            ProxoolFacade.registerConnectionPool(url, proxoolConfig);
            // With the hook disabled, pool shutdown is left to shutdownEngine.
            ProxoolFacade.disableShutdownHook();
        } catch (ClassNotFoundException e) {
        	throw new ProxoolException(e);
        }
    }
}
