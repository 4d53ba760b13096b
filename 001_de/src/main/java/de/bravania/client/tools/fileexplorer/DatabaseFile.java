/*
 * Mutable record describing one stored file. It holds identifiers, module and name, size in bytes,
 * a compression flag, timestamps, and meta attributes such as direction, reference, description,
 * trace/error/archive flags and a tag list. It has no logic of its own: each property is a plain
 * field with a getter and a setter. DatabaseFileCellRenderer reads these properties to fill the
 * columns of a file table.
 */
package de.bravania.client.tools.fileexplorer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Repräsentiert eine Datenbankdatei
 */
public class DatabaseFile
{
    /**
     * Where the file sits relative to the system; the renderer shows an icon for LOCAL,
     * FROM_EXTERN and TO_EXTERN, and a blank cell for UNKNOWN.
     */
    public enum FileDirection
    {
        LOCAL,
        FROM_EXTERN,
        TO_EXTERN,
        UNKNOWN
    }

    /** ID */
    private int id;

    /** Company */
    private int company;

    /** Prozess ID */
    private int processId;

    /** Die Dateisize in Bytes */
    private long length;

    /** Modul */
    private String module;

    /** Name */
    private String name;

    /** Kompression */
    private boolean compressed;

    /** Automatischer Löschzeitpunkt */
    private LocalDateTime autoDeleteTime;

    /** Die ursprüngliche Erstelldatum */
    private LocalDateTime createDate;

    /** Letztes Modifikationsdatum */
    private LocalDateTime lastModifyDate;

    /** Richtung der Datei */
    private FileDirection metaFileDirection;

    /** Referenz der Datei */
    private String metaReference;

    /** Die Beschreibung */
    private String metaDescription;

    /** Ist dies eine Tracedatei? */
    private boolean metaTraceFile;

    /** Ist dies eine Fehlerdatei? */
    private boolean metaErrorFile;

    /** Ist dies eine Archivdatei? */
    private boolean metaArchiveFile;

    /** Die ganzen Tags der Datei */
    private List<String> metaTags = new ArrayList<>();

    /**
     * Numeric fields start at 0 when not set, and the renderer treats a company or process id of 0
     * as absent.
     */
    public int getId() { return this.id; }

    public void setId(int id) { this.id = id; }

    public int getCompany() { return this.company; }

    public void setCompany(int company) { this.company = company; }

    public String getModule() { return this.module; }

    public void setModule(String modules) { this.module = modules; }

    public String getName() { return this.name; }

    public void setName(String name) { this.name = name; }

    /**
     * The renderer formats this date in column 5 without a null check, so every displayed record
     * needs a create date.
     */
    public LocalDateTime getCreateDate() { return this.createDate; }

    public void setCreateDate(LocalDateTime date) { this.createDate = date; }

    /**
     * Returns the stored list itself, so changes made by the caller alter this record.
     */
    public List<String> getMetaTags() { return this.metaTags; }

    /**
     * Keeps the given list reference as it is; null is accepted, and the renderer then leaves the
     * tags cell empty.
     */
    public void setMetaTags(List<String> tages) { this.metaTags = tages; }

    public int getProcessId() { return processId; }

    public void setProcessId(int processId) { this.processId = processId; }

    /**
     * The size is in bytes; the renderer turns it into text through humanReadableByteCount.
     */
    public long getLength() { return length; }

    public void setLength(long length) { this.length = length; }

    public boolean isMetaTraceFile() { return metaTraceFile; }

    public void setMetaTraceFile(boolean traceFile) { this.metaTraceFile = traceFile; }

    public boolean isMetaErrorFile() { return this.metaErrorFile; }

    public void setMetaErrorFile(boolean errorFile) { this.metaErrorFile = errorFile; }

    public String getMetaDescription() { return metaDescription; }

    public void setMetaDescription(String metaDescription) { this.metaDescription = metaDescription; }

    public LocalDateTime getLastModifyDate() { return lastModifyDate; }

    public void setLastModifyDate(LocalDateTime lastModifyDate) { this.lastModifyDate = lastModifyDate; }

    /**
     * Stays null until set; the renderer switches on this value for column 11.
     */
    public FileDirection getMetaFileDirection() { return metaFileDirection; }

    public void setMetaFileDirection(FileDirection metaFileDirection) { this.metaFileDirection = metaFileDirection; }

    public LocalDateTime getAutoDeleteTime() { return autoDeleteTime; }

    public void setAutoDeleteTime(LocalDateTime autoDeleteTime) { this.autoDeleteTime = autoDeleteTime; }

    public String getMetaReference() { return metaReference; }

    public void setMetaReference(String metaReference) { this.metaReference = metaReference; }

    public boolean isCompressed() { return compressed; }

    public void setCompressed(boolean compressed) { this.compressed = compressed; }

    public boolean isMetaArchiveFile() { return metaArchiveFile; }

    public void setMetaArchiveFile(boolean metaArchiveFile) { this.metaArchiveFile = metaArchiveFile; }
}
