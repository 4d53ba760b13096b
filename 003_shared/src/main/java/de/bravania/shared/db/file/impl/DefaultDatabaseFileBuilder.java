/*
 * Collects the settings for one new stored file in a DefaultDatabaseFile held by the builder, and
 * turns them into a database record on build. Every setter and from method first checks that a
 * pending file exists, then forwards its value to that file and returns the builder for chaining.
 * The auto-delete variants all reduce to a Duration, then to an absolute Date, and end in
 * autoDeleteTime. build creates the file and drops the builder's reference, so init must run again
 * before the builder can be reused; until then every setter and build throw DatabaseFileException.
 */
package de.bravania.shared.db.file.impl;

import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DefaultDatabaseFileBuilder implements DatabaseFileBuilder {
    /**
     * Supplies the database handle for each new file and the keep-days value used by autoDelete.
     */
    private DatabaseFileContext databaseFileContext;
    /**
     * Passed unchanged into every DefaultDatabaseFile this builder creates.
     */
    private String plugin;
    /**
     * The file being configured; it is null after a successful build until the next init, which is
     * the state that ensureInitialized and build test.
     */
    private DefaultDatabaseFile databaseFile = null;

    /**
     * Calls init right away, so a fresh builder can be configured without an explicit init.
     */
    protected DefaultDatabaseFileBuilder(DatabaseFileContext databaseFileContext, String plugin) {
        this.databaseFileContext = databaseFileContext;
        this.plugin = plugin;
        init();
    }

    @Override
    public DatabaseFileBuilder setCompanyCode(int companyCode) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setCompanyCode(companyCode);
        return this;
    }

    @Override
    public DatabaseFileBuilder setName(String name) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setName(name);
        return this;
    }

    @Override
    public DatabaseFileBuilder setMediaType(String mediaType) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setMediaType(mediaType);
        return this;
    }

    @Override
    public DatabaseFileBuilder setCreateBy(int id) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setCreateBy(id);
        return this;
    }

    @Override
    public DatabaseFileBuilder setSize(long size) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setSize(size);
        return this;
    }

    @Override
    public DatabaseFileBuilder setFileCreationTime(Date time) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setFileCreationTime(time);
        return this;
    }

    @Override
    public DatabaseFileBuilder setFileCreationTime(LocalDateTime time) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setFileCreationTime(time);
        return this;
    }

    @Override
    public DatabaseFileBuilder enabledCompression() throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setEnableCompression(true);
        return this;
    }

    @Override
    public DatabaseFileBuilder enabledVersionControl() throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setEnableVersionControl(true);
        return this;
    }

    @Override
    public DatabaseFileBuilder autoDeleteTime(Date time) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setAutoDeleteTime(time);
        return this;
    }

    @Override
    public DatabaseFileBuilder autoDeleteTime(LocalDateTime dateTime) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setAutoDeleteTime(dateTime);
        return this;
    }

    @Override
    public DatabaseFileBuilder withMetadata(Metadata metadata) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setMetadataPostpone(metadata);
        return this;
    }

    @Override
    public DatabaseFileBuilder autoDeleteIn(long ms) throws DatabaseFileException {
        // Treats the value as milliseconds, so 60000 gives a deletion one minute from now.
        return autoDeleteIn(Duration.ofMillis(ms));
    }

    @Override
    public DatabaseFileBuilder autoDeleteIn(long timeout, TimeUnit timeUnit) throws DatabaseFileException {
        Duration duration;
        // Only the six listed units are mapped. MICROSECONDS falls into default and throws an
        // unchecked RuntimeException, and a null unit makes the switch itself throw
        // NullPointerException. For example, 2 and HOURS become Duration.ofHours(2), two hours
        // from now.
        switch (timeUnit) {
            case SECONDS:
                duration = Duration.ofSeconds(timeout);
                break;
            case MILLISECONDS:
                duration = Duration.ofMillis(timeout);
                break;
            case MINUTES:
                duration = Duration.ofMinutes(timeout);
                break;
            case HOURS:
                duration = Duration.ofHours(timeout);
                break;
            case DAYS:
                duration = Duration.ofDays(timeout);
                break;
            case NANOSECONDS:
                duration = Duration.ofNanos(timeout);
                break;
            default:
                throw new RuntimeException("TimeUnit " + timeUnit + " nicht implementiert");
        }
        return autoDeleteIn(duration);
    }

    @Override
    public DatabaseFileBuilder autoDeleteIn(Duration duration) throws DatabaseFileException {
        // A null duration leaves this null, so autoDeleteTime(null) is called and any previously
        // set deletion time is cleared.
        Date autoDelete = null;
        if (duration != null) {
            // Adds the duration to the current local time and converts through the system default
            // zone into an instant; at 10:00 local time a duration of PT30M yields a Date for
            // 10:30 the same day.
            autoDelete = Date.from(LocalDateTime.now().plus(duration).atZone(ZoneId.systemDefault()).toInstant());
        }
        return autoDeleteTime(autoDelete);
    }

    @Override
    public DatabaseFileBuilder autoDelete() throws DatabaseFileException {
        // Uses the context's trace-file keep days, so a value of 14 schedules deletion fourteen
        // days from now.
        return autoDeleteIn(Duration.ofDays(databaseFileContext.getTracefilesKeepDays()));
    }

    @Override
    public DatabaseFile build() throws DatabaseFileException {
        // A null file here means build already ran without a following init.
        if (databaseFile == null) {
            throw new DatabaseFileException("Datei wurde bereits erzeugt und kann kein weiteres mal erzeugt werden");
        }
        // If create throws, the field is still set, so the same configured file can be built
        // again; the reference is dropped only after create succeeds.
        databaseFile.create();
        DatabaseFile forReturn = databaseFile;
        databaseFile = null;
        return forReturn;
    }

    @Override
    public DatabaseFileBuilder from(InputStream is) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setSource(is);
        return this;
    }

    @Override
    public DatabaseFileBuilder from(byte[] bytes) throws DatabaseFileException {
        ensureInitialized();
        databaseFile.setSource(bytes);
        return this;
    }

    @Override
    public DatabaseFileBuilder from(String content) throws DatabaseFileException {
        ensureInitialized();
        // Converts with the platform default charset; a null content throws NullPointerException
        // before anything is set.
        databaseFile.setSource(content.getBytes());
        return this;
    }

    @Override
    public DatabaseFileBuilder from(File file) throws DatabaseFileException {
        ensureInitialized();
        try {
            // A missing file surfaces here as FileNotFoundException and is wrapped in
            // DatabaseFileException.
            databaseFile.setSource(file);
            return this;
        } catch (FileNotFoundException e) {
            throw new DatabaseFileException(e);
        }
    }

    @Override
    public DatabaseFileBuilder from(Path path) throws DatabaseFileException {
        ensureInitialized();
        try {
            // Any IOException raised while setting the path as source is wrapped in
            // DatabaseFileException.
            databaseFile.setSource(path);
            return this;
        } catch (IOException e) {
            throw new DatabaseFileException(e);
        }
    }

    @Override
    public void init() {
        // Replaces any file still pending, discarding its unbuilt settings, and binds the new one
        // to the context's database and the plugin name.
        databaseFile = new DefaultDatabaseFile(databaseFileContext.getDatabase(), plugin);
    }

    private void ensureInitialized() throws DatabaseFileException {
        // Reached after build or when no file is pending; setters then fail with a checked
        // DatabaseFileException instead of a NullPointerException.
        if (databaseFile == null) {
            throw new DatabaseFileException("Es wurde noch kein init durchgeführt");
        }
    }
}
