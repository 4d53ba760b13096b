/*
 * Holds the metadata of one stored file as plain fields. Getters are public, while setters are
 * package-private, so values can be set only from this package, such as by DefaultMetadataBuilder,
 * and outside code can only read them.
 */
package de.bravania.shared.db.file.impl;

import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.Tag;

import java.util.ArrayList;
import java.util.List;

public class DefaultMetadata implements Metadata {
    private int id;
    private int fileId;
    /**
     * Defaults to Local when no direction is set.
     */
    private Direction direction = Direction.Local;
    private int processId;
    private boolean traceFile;
    private boolean errorFile;
    private boolean archiveFile;
    private String fileReference;
    private String description;
    /**
     * Starts empty; getTags returns this same list, and the builder's addTag appends to it through
     * that getter.
     */
    private List<Tag> tags = new ArrayList<>();

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getFileId() {
        return fileId;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    @Override
    public int getProcessId() {
        return processId;
    }

    @Override
    public boolean isTraceFile() {
        return traceFile;
    }

    @Override
    public boolean isErrorFile() {
        return errorFile;
    }

    @Override
    public boolean isArchiveFile() {
        return archiveFile;
    }

    @Override
    public String getFileReference() {
        return fileReference;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<Tag> getTags() {
        // Returns the live list, so a caller's changes alter this metadata's tags.
        return tags;
    }

    void setId(int id) {
        this.id = id;
    }

    void setFileId(int fileId) {
        this.fileId = fileId;
    }

    void setDirection(Direction direction) {
        this.direction = direction;
    }

    void setProcessId(int processId) {
        this.processId = processId;
    }

    void setTraceFile(boolean traceFile) {
        this.traceFile = traceFile;
    }

    void setErrorFile(boolean errorFile) {
        this.errorFile = errorFile;
    }

    void setArchiveFile(boolean archiveFile) {
        this.archiveFile = archiveFile;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setFileReference(String fileReference) {
        this.fileReference = fileReference;
    }
}
