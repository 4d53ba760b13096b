/*
 * Entry point that creates, loads, deletes and flags stored files, and hands out builders,
 * metadata builders and the tag factory, all bound to one context and one service name. The
 * createFile overloads that take a millisecond offset convert it into an absolute Date and
 * delegate to the Date overloads, which construct a DefaultDatabaseFile directly. The id-based
 * operations each construct a fresh DefaultDatabaseFile from the id and then call one method on
 * it. Process ids come from a database sequence.
 */
package de.bravania.shared.db.file.impl;

import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.db.file.metadata.TagFactory;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Date;

/**
 * The default implementation of the {@link DatabaseFileServer} interface.
 *
 */
@SuppressWarnings("WeakerAccess")
public class DefaultDatabaseFileServer implements DatabaseFileServer {
    /**
     * Sequence read by getNextGlobalUniqueProcessId.
     */
    private static final String SEQUENCE_NAME = "file_metadata_process_id_seq";
    private DatabaseFileContext context;
    /**
     * Passed to every file constructor and builder created here; the builder stores it as its
     * plugin.
     */
    private String serviceName;

    public DefaultDatabaseFileServer(DatabaseFileContext context, String serviceName) {
        this.context = context;
        this.serviceName = serviceName;
    }

    @Override
    public DatabaseFile createFile(File file, String name, String mediaType, int createBy, Date createTime, boolean
            enableCompression, boolean enableVersionControl, Date autoDelete) throws DatabaseFileException {
        // A creator id of 0 is replaced by 1 before the file is built.
        if (createBy == 0) {
            createBy = 1;
        }
        // The creator id and the time are each passed twice to the constructor.
        return new DefaultDatabaseFile(context.getDatabase(), this.serviceName, file, name, mediaType, createBy,
                createTime, createBy, createTime, enableCompression, enableVersionControl, autoDelete);
    }

    @Override
    public DatabaseFile createFile(InputStream is, long length, String name, String mediaType, int createBy, Date
            createTime, boolean enableCompression, boolean enableVersionControl, Date autoDelete) throws DatabaseFileException {
        if (createBy == 0) {
            createBy = 1;
        }
        return new DefaultDatabaseFile(context.getDatabase(), this.serviceName, is, length, name, mediaType, createBy,
                createTime, createBy, createTime, enableCompression, enableVersionControl, autoDelete);
    }

    @Override
    public DatabaseFile createFile(File file, String name, String mediaType, int createBy, Date createTime, boolean
            enableCompression, boolean enableVersionControl, long autoDeleteOffset) throws DatabaseFileException {
        Date autoDelete = null;
        // The offset is in milliseconds; zero or a negative value means no auto-delete date, while
        // 86400000 sets it to one day from now.
        if (autoDeleteOffset > 0) {
            autoDelete = new Date(System.currentTimeMillis() + autoDeleteOffset);
        }
        return createFile(file, name, mediaType, createBy, createTime, enableCompression, enableVersionControl,
                autoDelete);
    }

    @Override
    public DatabaseFile createFile(InputStream is, long length, String name, String mediaType, int createBy, Date
            createTime, boolean enableCompression, boolean enableVersionControl, long autoDeleteOffset) throws DatabaseFileException {
        Date autoDelete = null;
        if (autoDeleteOffset > 0) {
            autoDelete = new Date(System.currentTimeMillis() + autoDeleteOffset);
        }
        return createFile(is, length, name, mediaType, createBy, createTime, enableCompression, enableVersionControl,
                autoDelete);
    }

    @Override
    public DatabaseFileBuilder createDatabaseFileBuilder() {
        return new DefaultDatabaseFileBuilder(context, this.serviceName);
    }

    @Override
    public DatabaseFile loadFile(int id) throws DatabaseFileException {
        // Constructs the file from its id without caching, so every call builds a new instance.
        return new DefaultDatabaseFile(context.getDatabase(), id);
    }

    @Override
    public void deleteFile(int id) throws DatabaseFileException {
        DatabaseFile dbFile = loadFile(id);
        dbFile.delete();
    }

    @Override
    public void markForCleanup(int... ids) throws DatabaseFileException {
        // A null array is ignored and an empty one does nothing. Ids are processed in order, so an
        // exception on one id leaves the earlier ones already marked and the later ones untouched.
        if (ids != null) {
            for (int id : ids) {
                loadFile(id).markForCleanup();
            }
        }
    }

    @Override
    public void markForAutoDelete(Duration duration, int... ids) throws DatabaseFileException {
        // Without an explicit duration the context's trace-file keep days apply, for example seven
        // days when that setting is 7.
        if (duration == null) {
            duration = Duration.ofDays(context.getTracefilesKeepDays());
        }
        if (ids != null) {
            for (int id : ids) {
                loadFile(id).updateAutoDeleteIn(duration);
            }
        }
    }

    @Override
    public TagFactory getTagFactory() {
        return context.getTagFactoryImpl();
    }

    @Override
    public MetadataBuilder createMetadataBuilder() {
        return new DefaultMetadataBuilder(context);
    }

    @Override
    public int getTracefilesKeepDays() {
        return context.getTracefilesKeepDays();
    }

    @Override
    public int getNextGlobalUniqueProcessId() throws DatabaseFileException {
        Connection c = null;
        ResultSet rs = null;
        try {
            c = context.getDatabase().getConnection(false);
            // Uses the PostgreSQL nextval function, so each call advances the sequence.
            rs = c.createStatement().executeQuery("SELECT nextval('" + SEQUENCE_NAME + "')");
            // nextval returns exactly one row, so the single next moves onto it and getInt(1)
            // reads the new value.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new DatabaseFileException(e);
        } finally {
            // The result set and the connection are closed whether the query succeeded or threw.
            context.getDatabase().closeResources(rs, c);
        }
    }
}
