/*
 * Stores string configuration values in the srv_property table, one row per plugin column (the
 * module) and property_key. Reading, writing and deleting each take their own connection from
 * Database, run parameterized SQL and release it through Database's helpers in a finally block.
 * When a company number is set, each {company} placeholder in a key is first replaced by that
 * number, so one module can keep separate values per company. SQLExceptions are logged and turned
 * into return values, never thrown.
 */
package de.bravania.shared.db;

import de.renvofen.commons.config.AbstractStringBasedConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Klasse zum Zugriff auf globale Variablen aus der Datenbank
 *
 *
 */
public class DatabaseConfig extends AbstractStringBasedConfig {

    private static Logger logger = Logger.getLogger(DatabaseConfig.class);
    private String module;
    private Database database;
    
    
    /** Platzhalter für eine Firma, die nicht gesetzt wird. Ggf. Standard */
    private int company = -1;
    
    /**
     * A null module becomes the empty string, because plugin=? would never match a SQL NULL.
     */
    public DatabaseConfig(final Database database, String module) {
        if (module == null)
            module = "";
        
        this.module = module;
        this.database = database;
    }

    /**
     * A negative company gives back database.getDatabaseConfig(module); otherwise a new instance
     * on the same database and module, e.g. company 3 maps the key "a.{company}.b" to "a.3.b".
     */
    public DatabaseConfig derivateDatabaseConfig(int company) {
        if (company < 0)
            return database.getDatabaseConfig(module);
        
        DatabaseConfig companyConfig = new DatabaseConfig(database, module);
        companyConfig.company = company;
        return companyConfig;
    }
    
    @Override
    protected String setProperty(String key, final String value) {
        if (company >= 0)
            key = key.replace("{company}", ""+company);
        
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Holds the value found before the write; it stays "" when no row existed.
        String previousValue = "";
        try {
            c = database.getConnection(false);
            
            boolean exists = false;
            // The existing row is looked up first to choose between UPDATE and INSERT.
            ps = c.prepareStatement("SELECT property_value FROM srv_property WHERE plugin=? AND property_key=?");
            ps.setString(1, module);
            ps.setString(2, key);
            rs = ps.executeQuery();
            if (rs.next()) {
                exists = true;
                previousValue = rs.getString(1);
            }
            // Closed here because ps is reassigned below; only the second statement is left for
            // the finally block.
            ps.close();
            rs.close();

            if (exists) {
                ps = c.prepareStatement("UPDATE srv_property SET property_value=?, lastchange=NOW() WHERE plugin=? AND property_key=?");
                ps.setString(1, value);
                ps.setString(2, module);
                ps.setString(3, key);
            } else {
                ps = c.prepareStatement("INSERT INTO srv_property (plugin, property_key, property_value, lastchange) VALUES (?,?,?,NOW())");
                ps.setString(1, module);
                ps.setString(2, key);
                ps.setString(3, value);
            }
            ps.executeUpdate();
            ps.close();
            // Commit is explicit; on a SQLException the previous value is still returned and the
            // caller sees no error.
            c.commit();

        } catch (SQLException e) {
            logger.error("Fehler während der Datenbankabfrage: " + e.getLocalizedMessage(), e);
            return previousValue;
        } finally {
            database.rollbackAndCloseResources(rs, ps, c);
        }
        return previousValue;
    }

    @Override
    protected String deleteProperty(String key) {
        if (company >= 0)
            key = key.replace("{company}", ""+company);
        
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Read before deleting, through getProperty; the key is already substituted, so the
        // replace there changes nothing. Null when no row existed.
        String previousValue = getProperty(key);
        try {
            c = database.getConnection(false);
            ps = c.prepareStatement("DELETE FROM srv_property WHERE plugin=? AND property_key=?");
            ps.setString(1, module);
            ps.setString(2, key);

            // Deleting a key that has no row affects zero rows and is not an error.
            ps.executeUpdate();
            
            c.commit();

        } catch (SQLException e) {
            logger.error("Fehler während der Datenbankabfrage: " + e.getLocalizedMessage(), e);
            return previousValue;
        } finally {
            database.rollbackAndCloseResources(rs, ps, c);
        }
        return previousValue;
    }

    @Override
    protected String getProperty(String key) {
        if (company >= 0)
            key = key.replace("{company}", ""+company);
        
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            c = database.getConnection(false);
            ps = c.prepareStatement("SELECT property_value FROM srv_property WHERE plugin=? AND property_key=?");
            ps.setString(1, module);
            ps.setString(2, key);

            rs = ps.executeQuery();
            // A missing row and a SQLException both yield null.
            if (!rs.next())
                return null;
            return rs.getString(1);

        } catch (SQLException e) {
            logger.error("Fehler während der Datenbankabfrage: " + e.getLocalizedMessage(), e);
            return null;
        } finally {
            // Only reads happen here, so resources are closed without the rollback used by the
            // writing methods.
            database.closeResources(rs, ps, c);
        }
    }
}
