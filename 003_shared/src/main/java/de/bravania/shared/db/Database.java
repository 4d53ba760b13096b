package de.bravania.shared.db;

import de.bravania.shared.db.file.DatabaseFileServer;

import java.sql.Connection;
import java.sql.SQLException;

public interface Database {

	/**
	 * Use getConnection(boolean) instead, so the caller states whether it only reads.
	 */
	@Deprecated
	public Connection getConnection() throws SQLException;
	
	public Connection getConnection(boolean readonly) throws SQLException;

	/**
	 * DatabaseConfig passes the ResultSet, PreparedStatement and Connection in that order, and any
	 * of them may still be null.
	 */
	public void closeResources(Object... closeables);
	
	public void commitAndCloseResources(Object... closeables);
	
	/**
	 * DatabaseConfig calls this in finally even after a successful commit. In that case the
	 * rollback has nothing left to undo, and after a failure it throws away the partial write.
	 */
	public void rollbackAndCloseResources(Object... closeables);

	/**
	 * Erzeugt eine Instanz vom DatabaseFileServer. Jede Instanz muss explizit
	 * durch einen Aufruf von shutdown wieder geschlossen werden.
	 * 
	 * Der Datenbank-Fileserver ermoeglicht es, tracebare Reports in der
	 * Datenbank zu speichern. Der Start eines Servers startet im Hintergrund
	 * asynchron einen Cleanup-Task fuer die Tracefiles
	 * 
	 * @see DatabaseFileServer#shutdown()
	 */
	public DatabaseFileServer getFileServer();

	/**
	 * Erzeugt eine Instanz vom DatabaseFileServer. Jede Instanz muss explizit
	 * durch einen Aufruf von shutdown wieder geschlossen werden.
	 * 
	 * Der Datenbank-Fileserver ermoeglicht es, tracebare Reports in der
	 * Datenbank zu speichern. Der Start eines Servers startet im Hintergrund
	 * asynchron einen Cleanup-Task fuer die Tracefiles
	 * 
	 * @see DatabaseFileServer#shutdown()
	 * 
	 * @return DatabaseFileServer
	 */
	public DatabaseFileServer getFileServer(String map);

	/**
	 * Ermittelt den naechsten Counterwert
	 * 
	 * @throws DatabaseException
	 */
	public int getNextSerial(String counter) throws DatabaseException;

	/**
	 * Liest den gespeicherten Wert zu einem Property aus
	 * 
	 * @param plugin
	 *            Name des Moduls
	 * @param property
	 *            Name der Konfiguration
	 * @return String
	 */
	public String getProperty(String plugin, String property) throws DatabaseException;
	
	public String getProperty(String plugin, String property, String defaultWhenNull) throws DatabaseException;

	public void setProperty(String plugin, String property, String value) throws DatabaseException;

	public void deleteProperty(String plugin, String property) throws DatabaseException;

    /**
     * Gib eine Databaseconfig Instanz ohne Kontext zurueck
     */
	public DatabaseConfig getDatabaseConfig();

    /**
     * Gib eine Databaseconfig Instanz fuer ein spezielles Modul zurueck
     */
	public DatabaseConfig getDatabaseConfig(String module);

	/**
	 * Erstellt ein Sequencer Objekt
	 */
	public Sequencer getSequencer(String counter);

	/**
	 * Setzt eine Sequencer auf einen vorgegebenen Wert
	 */
	public Sequencer getSequencer(String counter, int startValue);
}
