/*
 * Assembles one DefaultMetadata through chained setters and hands it out on build without touching
 * the database; only addTag with a name may reach it, through the tag factory. The builder owns a
 * single pending instance: init creates it, build returns it and clears the field, and any further
 * setter or build then throws IllegalStateException until init runs again.
 */
package de.bravania.shared.db.file.impl;

import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.db.file.metadata.Tag;

/**
 * The default implementation of the {@link MetadataBuilder} interface.
 *
 */
@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class DefaultMetadataBuilder implements MetadataBuilder {
    private DatabaseFileContext databaseFileContext;
    // The pending instance; it is null after build until the next init.
    DefaultMetadata metadata = null;

    public DefaultMetadataBuilder(DatabaseFileContext databaseFileContext) {
        this.databaseFileContext = databaseFileContext;
        init();
    }

    @Override
    public MetadataBuilder setDirection(Metadata.Direction direction) {
        ensureInitialized();
        metadata.setDirection(direction);
        return this;
    }

    @Override
    public MetadataBuilder setProcessId(int processId) {
        ensureInitialized();
        metadata.setProcessId(processId);
        return this;
    }

    // Shortcut for setTraceFile(true); the error and archive variants work the same way.
    @Override
    public MetadataBuilder isTraceFile() {
        ensureInitialized();
        metadata.setTraceFile(true);
        return this;
    }

    @Override
    public MetadataBuilder setTraceFile(boolean isTraceFile) {
        ensureInitialized();
        metadata.setTraceFile(isTraceFile);
        return this;
    }

    @Override
    public MetadataBuilder isErrorFile() {
        ensureInitialized();
        metadata.setErrorFile(true);
        return this;
    }

    @Override
    public MetadataBuilder setErrorFile(boolean isErrorFile) {
        ensureInitialized();
        metadata.setErrorFile(isErrorFile);
        return this;
    }

    @Override
    public MetadataBuilder isArchiveFile() {
        ensureInitialized();
        metadata.setArchiveFile(true);
        return this;
    }

    @Override
    public MetadataBuilder setArchiveFile(boolean isArchiveFile) {
        ensureInitialized();
        metadata.setArchiveFile(isArchiveFile);
        return this;
    }

    @Override
    public MetadataBuilder setReference(String reference) {
        ensureInitialized();
        metadata.setFileReference(reference);
        return this;
    }

    @Override
    public MetadataBuilder withDescription(String description) {
        ensureInitialized();
        metadata.setDescription(description);
        return this;
    }

    @Override
    public MetadataBuilder addTag(Tag tag) {
        ensureInitialized();
        // Appends without checking for duplicates, so a tag added twice appears twice in the list.
        metadata.getTags().add(tag);
        return this;
    }

    @Override
    public MetadataBuilder addTag(String tagName) {
        ensureInitialized();
        // Resolves the name via the context's tag factory, which validates it and may load or
        // insert the tag in the database; an invalid name throws IllegalArgumentException and
        // nothing is added.
        metadata.getTags().add(databaseFileContext.getTagFactoryImpl().getTagForName(tagName));
        return this;
    }

    @Override
    public Metadata build() {
        // A second build without init fails here with an unchecked exception, unlike the file
        // builder's checked one.
        if (metadata == null) {
            throw new IllegalStateException("Metadaten wurde bereits erzeugt und kann kein weiteres mal " +
                    "erzeugt werden");
        }
        Metadata forReturn = metadata;
        metadata = null;
        return forReturn;
    }

    @Override
    public void init() {
        // Discards any unbuilt pending metadata and starts over with default values.
        metadata = new DefaultMetadata();
    }

    private void ensureInitialized() {
        if (metadata == null) {
            throw new IllegalStateException("Es wurde noch kein init durchgeführt");
        }
    }
}
