/*
 * Maps tag names to Tag objects by checking an in-memory cache first, then looking up the tag
 * table, then inserting a new row. Lookup is synchronized on the factory, so one instance never
 * runs load or create concurrently. Database failures are logged and reported as null, and only a
 * successful result is cached, so a failed name is retried on the next call.
 */
package de.bravania.shared.db.file.impl;

import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.metadata.Tag;
import de.bravania.shared.db.file.metadata.TagFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * The default implementation of the {@link TagFactory} interface.
 *
 */
@SuppressWarnings("WeakerAccess")
public class DefaultTagFactory implements TagFactory {
    private DatabaseFileContext databaseFileContext;
    /**
     * Per-instance cache of resolved tags, keyed by the exact name; entries are never removed.
     */
    private Map<String, Tag> tagMap = new HashMap<>();

    public DefaultTagFactory(DatabaseFileContext databaseFileContext) {
        this.databaseFileContext = databaseFileContext;
    }

    @Override
    public synchronized Tag getTagForName(String name) {
        // Accepts only ASCII letters, digits, underscore and hyphen, with at least one character:
        // "error_log-2" passes and "a b" throws. A null name throws NullPointerException here.
        if (!name.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("TAG enthält ungültige Zeichen");
        }
        Tag tag = tagMap.get(name);
        if (tag == null) {
            tag = loadTag(name);
            if (tag == null) {
                tag = createTag(name);
            }
            // Reached when both the select and the insert failed or returned no row.
            if (tag == null) {
                throw new IllegalStateException("TAG konnte nicht erstellt werden");
            }
            tagMap.put(name, tag);
        }
        return tag;
    }

    private Tag loadTag(String name) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DefaultTag tag = null;
        try {
            c = databaseFileContext.getDatabase().getConnection(false);
            ps = c.prepareStatement("SELECT id, name FROM file_metadata_tag WHERE name = ?");
            ps.setString(1, name);

            rs = ps.executeQuery();
            if (rs.next()) {
                tag = new DefaultTag();
                tag.setId(rs.getInt(1));
                tag.setName(rs.getString(2));
            }
        } catch (SQLException e) {
            DatabaseFileContext.logger.error("Fehler beim Laden des Tags", e);
        } finally {
            databaseFileContext.getDatabase().closeResources(ps, rs, c);
        }
        return tag;
    }

    private Tag createTag(String name) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DefaultTag tag = null;
        try {
            c = databaseFileContext.getDatabase().getConnection(false);
            // Asks the driver for the generated key, whose first column is read as the new tag id.
            ps = c.prepareStatement("INSERT INTO file_metadata_tag (name) VALUES(?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, name);
            ps.executeUpdate();

            rs = ps.getGeneratedKeys();
            if (rs.next()) {
                tag = new DefaultTag();
                tag.setId(rs.getInt(1));
                tag.setName(name);
            }
            // The commit comes before the rollback in the finally block, so that rollback undoes
            // the insert only when an exception skipped the commit.
            c.commit();
        } catch (SQLException e) {
            DatabaseFileContext.logger.error("Fehler beim Erstellen des Tags", e);
        } finally {
            databaseFileContext.getDatabase().rollbackAndCloseResources(ps, rs, c);
        }
        return tag;
    }
}
