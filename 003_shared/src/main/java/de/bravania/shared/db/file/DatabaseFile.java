package de.bravania.shared.db.file;

import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * In der Datenbank wird nur die Referenz zur eigentlichen Datei abgespeichert. In der Datenbank selber liegt nur ein
 * RAW-Pointer des Typs OID.
 *
 */
public interface DatabaseFile {
    /**
     * Returns the internal ID in the database.
     *
     * @return The internal ID in the database.
     */
    int getId();

    /**
     * Returns the plugin name of the file.
     *
     * @return The plugin name of the file.
     */
    String getPlugin();

    /**
     * Returns the company code.
     *
     * @return The company code.
     */
    int getCompanyCode();

    /**
     * Returns the original file size.
     *
     * @return The original file size.
     */
    long getSize();

    /**
     * Returns the file size in the database.
     *
     * @return The file size in the database.
     */
    long getDBSize();

    /**
     * Returns the name of the file.
     *
     * @return The name of the file.
     */
    String getName();

    /**
     * Returns the media type of the file.
     *
     * @return The media type of the file.
     */
    String getMediaType();

    /**
     * Returns the ID of the create user.
     *
     * @return The ID of the create user.
     */
    int getCreateBy();

    /**
     * Returns the creation time of the file.
     *
     * @return The creation time of the file.
     */
    Date getFileCreationTime();

    /**
     * Returns the creation time.
     *
     * @return The creation time.
     */
    Date getCreateTime();

    /**
     * Returns the time of the last change.
     *
     * @return The time of the last change.
     */
    Date getChangeTime();

    /**
     * Returns the ID of the change user.
     *
     * @return The ID of the change user.
     */
    int getChangeBy();

    /**
     * Returns the modification time.
     *
     * @return The modification time.
     */
    Date getFileModificationTime();

    /**
     * Shows if the file is compressed in the database.
     *
     * @return The compression status of the file.
     */
    boolean isCompressionEnabled();

    /**
     * Shows if a version control of the file is enabled.
     *
     * @return The version control status of the file.
     */
    boolean isVersionControlEnabled();

    /**
     * Returns the date/time when the file will be deleted. If the return value is null, there is no automatic delete.
     *
     * @return The auto delete date/time of the file.
     */
    Date getAutoDeleteTime();

    /**
     * Returns the metadata.
     *
     * @return The metadata.
     */
    Metadata getMetadata();

    /**
     * Sets the auto delete date/time of the file. If the parameter is null, there is no automatic delete after this.
     *
     * @param autoDeleteTime The new auto delete date/time of the file.
     */
    void updateAutoDeleteTime(Date autoDeleteTime);

    /**
     * Sets the auto delete date/time of the file to "now + autoDelete".
     *
     * @param timeout   The count of units to add to the auto delete date/time.
     * @param timeUnit  The unit to add to the auto delete date/time.
     */
    void updateAutoDeleteIn(long timeout, TimeUnit timeUnit);

    /**
     * Sets the auto delete date/time of the file to "now + autoDelete". If the parameter is null, there is no automatic
     * delete after this.
     *
     * @param duration  The duration to add to the auto delete date/time.
     */
    void updateAutoDeleteIn(Duration duration);

    /**
     * Marks the file for delete on the next cleanup run.
     */
    void markForCleanup();

    /**
     * Marks the file as initial file of a logging file sequence.
     *
     * @throws DatabaseFileException If the method fails.
     */
    void setArchiveFlag() throws DatabaseFileException;

    /**
     * Updates the file content and the file data.
     * If autoDelete is null, the old value isn't changed.
     *
     * @param file              File to import.
     * @param name              Name of the file.
     * @param mediaType         Media type of the file.
     * @param changeBy          Change user ID.
     * @param changeTime        Time of the change.
     * @param enableCompression <code>true</code>, if you want to compress the file in the database.
     * @param autoDeleteTime    Delete date/time of the file. If <code>null</code>, the date stay unchanged.
     * @throws DatabaseFileException If the method fails.
     */
    void updateFile(File file, String name, String mediaType, int changeBy, Date changeTime, boolean enableCompression, Date autoDeleteTime) throws DatabaseFileException;

    /**
     * Updates the file content and the file data.
     * If autoDelete is null, the old value isn't changed.
     *
     * @param is                InputStream to import.
     * @param length            Size of the file.
     * @param name              Name of the file.
     * @param mediaType         Media type of the file.
     * @param changeBy          Change user ID.
     * @param changeTime        Time of the change.
     * @param enableCompression <code>true</code>, if you want to compress the file in the database.
     * @param autoDelete        Delete date/time of the file. If <code>null</code>, the date stay unchanged.
     * @throws DatabaseFileException If the method fails.
     */
    void updateFile(InputStream is, long length, String name, String mediaType, int changeBy, Date changeTime, boolean enableCompression, Date autoDelete) throws DatabaseFileException;

    /**
     * Downloads the file from the database to the local filesystem.
     *
     * @param file The destination of the downloaded file.
     * @throws DatabaseFileException If the method fails.
     */
    void downloadToFile(File file) throws DatabaseFileException;

    /**
     * Returns an InputStream from the file.
     *
     * @return An InputStream from the file.
     * @throws DatabaseFileException If the method fails.
     */
    InputStream getInputStream() throws DatabaseFileException;

    /**
     * Deletes the file in the database.
     *
     * @throws DatabaseFileException If the method fails.
     */
    void delete() throws DatabaseFileException;
}
