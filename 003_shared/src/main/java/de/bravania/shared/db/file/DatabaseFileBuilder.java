package de.bravania.shared.db.file;

import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A Builder to create a new file in the database.
 * <p>
 * To get a new {@link DatabaseFileBuilder} you need a {@link DatabaseFileServer}:
 * <code>
 *     DatabaseFileServer databaseFileServer;
 *     DatabaseFileBuilder builder = databaseFileServer.createDatabaseFileBuilder();
 * </code>
 *
 */
public interface DatabaseFileBuilder {
    /**
     * Sets the name for the file.
     *
     * @param name The name of the file.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setName(String name) throws DatabaseFileException;

    /**
     * Sets the meta type for the file.
     *
     * @param mediaType The meta type of the file.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setMediaType(String mediaType) throws DatabaseFileException;

    /**
     * Sets the company code for the file.
     *
     * @param companyCode The company code of the file.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setCompanyCode(int companyCode) throws DatabaseFileException;

    /**
     * Sets the creator for this file.
     *
     * @param id The ID of the creator.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setCreateBy(int id) throws DatabaseFileException;

    /**
     * Sets the creation date/time of the file.
     *
     * @param time The creation date/time of the file.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setFileCreationTime(Date time) throws DatabaseFileException;

    /**
     * Sets the creation date/time of the file.
     *
     * @param time The creation date/time of the file.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setFileCreationTime(LocalDateTime time) throws DatabaseFileException;

    /**
     * Sets the compression flag for the file to <code>true</code>.
     *
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder enabledCompression() throws DatabaseFileException;

    /**
     * Sets the version control flag for the file to <code>true</code>.
     *
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder enabledVersionControl() throws DatabaseFileException;

    /**
     * Sets the date/time when the file will be deleted.
     * If you don't set the auto delete date/time, the file will never be deleted.
     *
     * @param time The date/time when the file will be deleted.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder autoDeleteTime(Date time) throws DatabaseFileException;

    /**
     * Sets the date/time when the file will be deleted.
     * If you don't set the auto delete date/time, the file will never be deleted.
     *
     * @param dateTime The date/time when the file will be deleted.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder autoDeleteTime(LocalDateTime dateTime) throws DatabaseFileException;

    /**
     * Sets the duration from now to the date/time when the file will be deleted.
     * If you don't set the auto delete date/time, the file will never be deleted.
     *
     * @param ms The duration from now to the date/time when the file will delete.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder autoDeleteIn(long ms) throws DatabaseFileException;

    /**
     * Sets the duration from now to the date/time when the file will be deleted.
     * If you don't set the auto delete date/time, the file will never be deleted.
     *
     * @param timeout   The count of units to add.
     * @param timeUnit  The unit of the timeout.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder autoDeleteIn(long timeout, TimeUnit timeUnit) throws DatabaseFileException;

    /**
     * Sets the duration from now to the date/time when the file will be deleted.
     * If you don't set the auto delete date/time, the file will never be deleted.
     *
     * @param duration The duration from now to the date/time when the file will be deleted.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder autoDeleteIn(Duration duration) throws DatabaseFileException;

    /**
     * Sets the duration from now to the date/time when the file will be deleted.
     * The value for the duration is the trace files keep days of the context.
     * If you don't set the auto delete date/time, the file will never be deleted.
     *
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder autoDelete() throws DatabaseFileException;

    /**
     * Set the size of the file.
     * This is an optional value for an InputStream.
     *
     * @param size Size of the file.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder setSize(long size) throws DatabaseFileException;

    /**
     * Sets a finished Metadata object.
     * <p>
     * Attention!
     * This Metadata object MUST created from this {@link DatabaseFileServer}!
     *
     * @param metadata A Metadata object.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder withMetadata(Metadata metadata) throws DatabaseFileException;

    /**
     * Sets an InputStream for the file to import into the database.
     * It's necessary to set an InputStream or a File object.
     *
     * @param is InputStream to import.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder from(InputStream is) throws DatabaseFileException;

    /**
     * Sets the bytes for the file to import into the database.
     * It's necessary to set an InputStream or a File object.
     *
     * @param bytes bytes to import.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder from(byte[] bytes) throws DatabaseFileException;

    /**
     * Sets the content of the file which was set as String to import into the database.
     * <p>
     * It's only usefully to use this method if you have multiple different contents, which should written in only
     * one file in the database.
     *
     * Hint:
     * Maybe makes it sense to set a "from tag" in the metadata like "xml" or "json" to identify the content.
     *
     * @param content String to import.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder from(String content) throws DatabaseFileException;

    /**
     * Sets the File object for the file to import into the database.
     * It's necessary to set an InputStream or a File object.
     *
     * @param file File to import.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder from(File file) throws DatabaseFileException;


    /**
     * Sets the Path object for the file to import into the database.
     * It's necessary to set an InputStream or a File object.
     *
     * @param path {@link Path} to import.
     * @return The builder instance itself for method chaining.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFileBuilder from(Path path) throws DatabaseFileException;

    /**
     * Builds the {@link DatabaseFile} with all settings and gives one instance back.
     * The {@link DatabaseFileBuilder} will be resetted.
     *
     * @return The builded {@link DatabaseFile}.
     * @throws DatabaseFileException If the method fails.
     */
    DatabaseFile build() throws DatabaseFileException;

    /**
     * Initialized the builder.
     *
     * @throws DatabaseFileException If the method fails.
     */
    void init() throws DatabaseFileException;
}
