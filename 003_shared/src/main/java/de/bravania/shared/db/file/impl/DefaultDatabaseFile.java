/*
 * Stores a file's content and its descriptive data across a file_header row, one or more file_data
 * rows and optional file_metadata rows with tag links, and reads them back. A new record comes
 * either from one of the full constructors, which call create() at once, or from the empty
 * constructor followed by the package setters, a setSource variant and a call to create(). An
 * existing record is read by the id constructor through loadData(), and its content is fetched
 * with downloadToFile or getInputStream. Content changes go through the public updateFile methods.
 * These set the fields and then call the private updateFile, which either appends a linked
 * file_data version or overwrites the current one, depending on enableVersionControl. The instance
 * fields are the shared state: every write method binds its SQL parameters from them, and the
 * content stream held in is is read to its end by whichever write runs.
 */
package de.bravania.shared.db.file.impl;

import de.renvofen.commons.DateUtils;
import de.renvofen.commons.FileUtils;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.Tag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DefaultDatabaseFile implements DatabaseFile
{
  // ----------------------------------------------------------------------------------------------------------
  // Static Attribute
  // ----------------------------------------------------------------------------------------------------------

  private static Logger logger = Logger.getLogger(DefaultDatabaseFile.class);

  // ----------------------------------------------------------------------------------------------------------
  // Instanz-Attribute
  // ----------------------------------------------------------------------------------------------------------

  private int           id;
  /**
   * -1 marks the stored byte count as unknown; setSource(Path) and setSource(byte[]) fill it only
   * while it is negative, and create() and the private updateFile overwrite it with the number of
   * bytes actually bound, which is the compressed length when compression is on.
   */
  private long          dbSize                = -1;
  /**
   * Original, uncompressed content length; -1 means unknown, and create() refuses to run while it
   * is still negative.
   */
  private long          size                  = -1;
  /**
   * Content source for the next create() or updateFile; it is read to its end there, so every
   * write needs a fresh source.
   */
  private InputStream   is;
  private String        plugin;
  /**
   * Stays 0 unless set through setCompanyCode or read by loadData; the full constructors never set
   * it.
   */
  private int           companyCode;
  private String        name;
  private String        mediaType;
  /**
   * After a reload this comes from the file_time of the current file_data version.
   */
  private Date          fileModificationTime;
  /**
   * After a reload this comes from the file_time of the first file_data version, which create()
   * fills from fileModificationTime.
   */
  private Date          fileCreationTime;
  private int           createBy;
  private Date          createTime;
  private int           changeBy;
  private Date          changeTime;
  private boolean       enableCompression;
  private boolean       enableVersionControl;
  /**
   * Null means no expiry and is stored as SQL NULL.
   */
  private Date          autoDeleteTime;
  private Database      database;
  /**
   * Null when the record has no metadata row; setArchiveFlag creates one on demand and create()
   * saves it only when it is non-null.
   */
  private DefaultMetadata       metadata;


  // ----------------------------------------------------------------------------------------------------------
  // Konstruktoren
  // ----------------------------------------------------------------------------------------------------------

  /**
   * Konstruktor für leeres Objekt
   * 
   * @param databaseConnection Informationen zur Datenbank
   * @param plugin Plugin, dem die Datei zugeordnet werden soll
   */
  protected DefaultDatabaseFile(Database databaseConnection, String plugin)
  {
    // A null plugin becomes the empty string, so later inserts always bind a non-null plugin.
    if (plugin == null) plugin = "";

    // Content, sizes and user ids stay unset here; the caller fills them through the package
    // setters and a setSource variant and then calls create().
    this.database = databaseConnection;
    this.plugin = plugin;
    // create() writes createTime into file_header and changeTime into the first file_data row.
    this.createTime = new Date();
    this.changeTime = new Date();
  }

  /**
   * Konstruktor zum laden einer existierenden Datei
   * 
   * @param databaseConnection Informationen zur Datenbank
   * @param id ID der Datei
   * @throws DatabaseFileException 
   */
  protected DefaultDatabaseFile(Database databaseConnection, int id) throws DatabaseFileException
  {
    this.database = databaseConnection;
    this.id = id;
    // loadData() overwrites every persisted field from the row for this id and throws
    // DatabaseFileException when no row exists, so a successfully constructed object reflects a
    // stored record.
    loadData();
  }

  /**
   * Konstruktor zum anlegen einer neuen Datei
   * 
   * @param databaseConnection Informationen zur Datenbank
   * @param plugin Name des Plugins, dem die Datei zugeordnet wird
   * @param file Datei, die in der Datenbank hinterlegt werden soll
   * @param name Name, unter dem die Datei in der Datenbank hinterlegt werden soll (optional, default Dateiname)
   * @param mediaType Medientyp der Datei (optional)
   * @param createBy ID des Benutzers, der die Datei anlegt (erforderlich)
   * @param fileCreationTime Datum/Zeit der Erstellung/ Änderung der Datei (optional, default Datum/Zeit der letzten Änderung an der File die in der Datenbank gespeichert werden soll)
   * @param changeBy ID des Benutzers, der die Datei ändert (erforderlich)
   * @param fileModificationTime Datum/Zeit, mitwelcher File modyfiziert wurde
   * @param enableCompression true, wenn die Datei komprimiert gespeichert werden soll
   * @param enableVersionControl true, wenn die Datei versioniert werden soll
   * @param autoDelete Ablaufdatum der Datei oder null (unbestimmt)
   * @throws DatabaseFileException 
   */
  protected DefaultDatabaseFile(Database databaseConnection, String plugin, File file, String name, String mediaType, int createBy, Date fileCreationTime, int changeBy, Date fileModificationTime, boolean enableCompression, boolean enableVersionControl, Date autoDelete) throws DatabaseFileException
  {
    if (plugin == null) plugin = "";
    if (file == null) throw new IllegalArgumentException("file ist nicht gesetzt");
    // User ids must be positive here, unlike the empty-constructor path where create() substitutes
    // 1.
    if (createBy <= 0) throw new IllegalArgumentException("createBy ist nicht gesetzt");
    if (changeBy <= 0) throw new IllegalArgumentException("changeBy ist nicht gesetzt");

    // The defaults come from the source file: its own name and, for both timestamps, its
    // last-modified time.
    if (name == null) name = file.getName();
    if (fileCreationTime == null) fileCreationTime = new Date(file.lastModified());
    if (fileModificationTime == null) fileModificationTime = new Date(file.lastModified());
      
    this.database = databaseConnection;

    try
    {
      // The stream is opened before create() runs; a missing or unreadable file surfaces as
      // DatabaseFileException wrapping the FileNotFoundException.
      this.is = new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      throw new DatabaseFileException(e);
    }
    this.plugin = plugin;
    this.name = name;
    this.mediaType= mediaType;
    // Both counts start at the file length; create() replaces dbSize with the compressed byte
    // count when compression is enabled.
    this.dbSize = file.length();
    this.size = file.length();
    this.fileCreationTime = fileCreationTime;
    this.fileModificationTime = fileModificationTime;
    this.createBy = createBy;
    this.createTime = new Date();
    this.changeBy = changeBy;
    this.changeTime = new Date();
    this.enableCompression = enableCompression;
    this.enableVersionControl = enableVersionControl;
    this.autoDeleteTime = autoDelete;

    // Writes the record immediately; on success id holds the generated file_header key.
    create();
  }

  /**
   * Konstruktor zum anlegen einer neuen Datei
   * 
   * @param databaseConnection Informationen zur Datenbank
   * @param plugin Name des Plugins, dem die Datei zugeordnet wird
   * @param is InputStream mit dem Inhalt der Datei, die in der Datenbank hinterlegt werden soll
   * @param length Größe der Datei in Bytes (negative Werte werden noch nicht unterstützt)
   * @param name Name, unter dem die Datei in der Datenbank hinterlegt werden soll
   * @param mediaType Medientyp der Datei (optional)
   * @param createBy ID des Benutzers, der die Datei anlegt (erforderlich)
   * @param fileCreationTime Datum/Zeit der Erstellung/ Änderung der Datei (optional, default aktuelles Datum/Zeit)
   * @param changeBy ID des Benutzers, der die Datei ändert (erforderlich)
   * @param fileModificationTime Datum/Zeit, mitwelcher File modyfiziert wurde
   * @param enableCompression true, wenn die Datei komprimiert gespeichert werden soll
   * @param enableVersionControl true, wenn die Datei versioniert werden soll
   * @param autoDelete Ablaufdatum der Datei oder null (unbestimmt)
   * @throws DatabaseFileException 
   */
  protected DefaultDatabaseFile(Database databaseConnection, String plugin, InputStream is, long length, String name, String mediaType, int createBy, Date fileCreationTime, int changeBy, Date fileModificationTime, boolean enableCompression, boolean enableVersionControl, Date autoDelete) throws DatabaseFileException
  {
    if (plugin == null) plugin = "";
    if (is == null) throw new IllegalArgumentException("is ist nicht gesetzt");
    if (createBy <= 0) throw new IllegalArgumentException("createBy ist nicht gesetzt");
    if (changeBy <= 0) throw new IllegalArgumentException("changeBy ist nicht gesetzt");

    // Without explicit times both timestamps default to the moment of construction, since a bare
    // stream carries no file times.
    if (fileCreationTime == null) fileCreationTime = new Date();
    if (fileModificationTime == null) fileModificationTime = new Date();
    // A negative length is refused because the insert must know the byte count up front to bind
    // the stream.
    if (length < 0) throw new RuntimeException("Das zwischenspeichern in eine Datei wurde noch nicht implentiert");

    this.database = databaseConnection;
    // The caller's stream is used directly and is read to its end by create().
    this.is = is;
    this.plugin = plugin;
    this.dbSize = length;
    this.size = length;
    this.name = name;
    this.mediaType = mediaType;
    this.fileCreationTime = fileCreationTime;
    this.fileModificationTime = fileModificationTime;
    this.createBy = createBy;
    this.createTime = new Date();
    this.changeBy = changeBy;
    this.changeTime = new Date();
    this.enableCompression = enableCompression;
    this.enableVersionControl = enableVersionControl;
    this.autoDeleteTime = autoDelete;

    // Writes the record immediately; on success id holds the generated file_header key.
    create();
  }

  // ----------------------------------------------------------------------------------------------------------
  // Öffentliche Methoden
  // ----------------------------------------------------------------------------------------------------------
  
  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getId()
   */
  public int getId()
  {
    return this.id;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getDBSize()
   */
  public long getDBSize()
  {
    // Stored byte count, which differs from getSize when compression is on.
    return this.dbSize;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getSize()
   */
  public long getSize()
  {
    return this.size;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#isCompressionEnabled()
   */
  public boolean isCompressionEnabled()
  {
    return this.enableCompression;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getPlugin()
   */
  public String getPlugin()
  {
    return plugin;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getCompanyCode()
   */
  public int getCompanyCode()
  {
    // Zero unless set through setCompanyCode or read by loadData.
    return this.companyCode;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getName()
   */
  public String getName()
  {
    return name;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getCreateBy()
   */
  public int getCreateBy()
  {
    return createBy;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getFileCreationTime()
   */
  public Date getFileCreationTime()
  {
    return fileCreationTime;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getCreateTime()
   */
  public Date getCreateTime()
  {
    return this.createTime;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getChangeTime()
   */
  public Date getChangeTime()
  {
    return this.changeTime;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getChangeBy()
   */
  public int getChangeBy()
  {
    return this.changeBy;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getFileModificationTime()
   */
  public Date getFileModificationTime()
  {
    return this.fileModificationTime;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getMediaType()
   */
  public String getMediaType()
  {
    return this.mediaType;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#isVersionControlEnabled()
   */
  public boolean isVersionControlEnabled()
  {
    return this.enableVersionControl;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getAutoDeleteTime()
   */
  public Date getAutoDeleteTime()
  {
    return this.autoDeleteTime;
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#getMetadata()
   */
  public Metadata getMetadata()
  {
    // Null when the record has no metadata row.
    return metadata;
  }
  
  /**
   * @see de.bravania.shared.db.file.DatabaseFile#updateAutoDeleteTime(java.util.Date)
   */
  public void updateAutoDeleteTime(Date time)
  {
    // The field changes before the write, so it keeps the new value even if persisting it fails.
    this.setAutoDeleteTime(time);
    try
    {
      // Failures are logged rather than thrown, so callers of this method, updateAutoDeleteIn and
      // markForCleanup get no exception when the database keeps the old value.
      this.updateAutoDeleteTime();
    }
    catch (DatabaseFileException e)
    {
      logger.error("Fehler beim Speichern des neuen Ablaufdatums", e);
    }
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#setArchiveFlag()
   */
  public void setArchiveFlag() throws DatabaseFileException
  {
    // Creates empty metadata on demand; its id of 0 makes saveMetadata insert a new row instead of
    // updating one.
    if (metadata == null) metadata = new DefaultMetadata();

    // When the flag is already set, the method returns without touching the database.
    if (metadata.isArchiveFile()) return;
    
    Connection c = null;
    try
    {
      c = database.getConnection(false);
      // saveMetadata writes on this connection without committing, so the commit below makes the
      // metadata row and its tag links durable together.
      metadata.setArchiveFile(true);
      saveMetadata(c);
      c.commit();
    } catch (SQLException e) {
      throw new DatabaseFileException("Fehler beim Speichern der Metadaten", e);
    } finally {
      database.rollbackAndCloseResources(c);
    }
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#updateAutoDeleteIn(long, java.util.concurrent.TimeUnit)
   */
  public void updateAutoDeleteIn(long timeout, TimeUnit unit)
  {
    // Maps each supported unit to the matching Duration, for example (3, DAYS) to
    // Duration.ofDays(3). MICROSECONDS has no case and, like any other unlisted unit, ends in the
    // RuntimeException of the default branch.
    switch (unit)
    {
    	case DAYS:
    		updateAutoDeleteIn(Duration.ofDays(timeout));
    		return;
    	case HOURS:
    		updateAutoDeleteIn(Duration.ofHours(timeout));
    		return;
    	case MINUTES:
    		updateAutoDeleteIn(Duration.ofMinutes(timeout));
    		return;
    	case SECONDS:
    		updateAutoDeleteIn(Duration.ofSeconds(timeout));
    		return;
    	case MILLISECONDS:
    		updateAutoDeleteIn(Duration.ofMillis(timeout));
    		return;
    	case NANOSECONDS:
    		updateAutoDeleteIn(Duration.ofNanos(timeout));
    		return;
    	default :
    		throw new RuntimeException("TimeUnit " + unit + " nicht implementiert");
    }
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#updateAutoDeleteIn(java.time.Duration)
   */
  public void updateAutoDeleteIn(Duration duration)
  {
    // A null duration leaves autoDelete null, which clears the expiry.
    Date autoDelete = null;
    
    if (duration != null)
    {
      // Adds the duration to the current local wall-clock time and converts the result through the
      // system default zone; at 10:00 local time, 90 minutes gives 11:30 the same day.
      autoDelete = Date.from(LocalDateTime.now().plus(duration).atZone(ZoneId.systemDefault()).toInstant());
    }
    
    this.updateAutoDeleteTime(autoDelete);
  }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#markForCleanup()
   */
  public void markForCleanup()
  {
    // Sets the expiry to the current moment, so the record counts as already expired.
    this.updateAutoDeleteTime(new Date());
  }

  /**
   * Aktualisiert das Ablaufdatum
   * 
   * @throws DatabaseFileException 
   */
  private void updateAutoDeleteTime() throws DatabaseFileException
  {
    // Writes only the auto_delete_time column of this id's file_header row, with its own
    // connection and commit; the unversioned branch of the private updateFile also calls it after
    // committing its content change.
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try
    {
      c = database.getConnection(false);

      String sql = "UPDATE file_header SET auto_delete_time = ? WHERE id = ?";

      ps = c.prepareStatement(sql);
      int col = 1;
      // A null expiry is bound as SQL NULL, which clears the stored value.
      if (autoDeleteTime != null) ps.setTimestamp(col++, new java.sql.Timestamp(autoDeleteTime.getTime()));
      else ps.setNull(col++, Types.NULL);
      ps.setInt(col++, id);
      
      ps.executeUpdate();
      
      c.commit();
    } catch (SQLException e) {
      throw new DatabaseFileException("Fehler beim Download der Daten", e);
    } finally {
      database.rollbackAndCloseResources(c, ps, rs);
    }
  }

  // ----------------------------------------------------------------------------------------------------------
  // Paketinterne Methoden
  // ----------------------------------------------------------------------------------------------------------

  /**
   * Setzt die Quelle für den Inhalt der Datei
   * 
   * @param file Quelldatei
   * @throws FileNotFoundException 
   */
  void setSource(File file) throws FileNotFoundException
  {
    try
    {
      setSource(file.toPath());
    }
    catch (FileNotFoundException e)
    {
      throw e;
    } catch (IOException e) {
      // Files.newInputStream reports a missing path as NoSuchFileException, which is an
      // IOException but not a FileNotFoundException, so it and any other IOException are re-thrown
      // as FileNotFoundException with the same message; the first catch must come before this one
      // because FileNotFoundException is itself an IOException.
      throw new FileNotFoundException(e.getLocalizedMessage());
    }
  }

  /**
   * Setzt die Quelle für den Inhalt der Datei
   * 
   * @param path Quelldatei
   * @throws IOException 
   */
  void setSource(Path path) throws IOException
  {
    // Only fields that are still unset are taken from the path, so values given earlier through
    // the setters win over the file's own name, time and size.
    this.is = Files.newInputStream(path, StandardOpenOption.READ);
    if (fileCreationTime == null) this.fileCreationTime = new Date(Files.getLastModifiedTime(path).toMillis());
    if (fileModificationTime == null) this.fileModificationTime = new Date(Files.getLastModifiedTime(path).toMillis());
    if (name == null) this.name = path.getFileName().toString();
    // Both sizes come from the path only while still -1; create() later replaces dbSize when
    // compressing.
    if (dbSize < 0) this.dbSize = Files.size(path);
    if (size < 0) this.size = Files.size(path);
  }

  /**
   * Setzt die Quelle für den Inhalt der Datei
   * 
   * @param bytes Inhalt der Datei
   */
  void setSource(byte[] bytes)
  {
    this.is = new ByteArrayInputStream(bytes);
    if (fileCreationTime == null) this.fileCreationTime = new Date();
    if (fileModificationTime == null) this.fileModificationTime = new Date();
    // A byte array has no file name, so "unnamed" is used when no name was set.
    if (name == null) this.name = "unnamed";
    if (dbSize < 0) this.dbSize = bytes.length;
    if (size < 0) this.size = bytes.length;
  }

  /**
   * Setzt die Quelle für den Inhalt der Datei
   * 
   * @param is Quelldatei
   */
  void setSource(InputStream is)
  {
    // Unlike the other sources, this one leaves the sizes untouched because a stream's length is
    // unknown; setSize must be called before create(), which rejects a negative size.
    this.is = is;
    if (fileCreationTime == null) this.fileCreationTime = new Date();
    if (fileModificationTime == null) this.fileModificationTime = new Date();
    if (name == null) this.name = "unnamed";
  }
  
  /**
   * The metadata is only held here and create() stores it with the new record; a Metadata
   * implementation other than DefaultMetadata fails this cast with ClassCastException.
   */
  void setMetadataPostpone(Metadata metadata) { this.metadata = (DefaultMetadata) metadata; }
  /**
   * Sets both counts to the original length; create() recomputes dbSize from the compressed output
   * when compression is enabled.
   */
  void setSize(long size) { this.dbSize = size; this.size = size; }
  void setName(String name) { this.name = name; }
  void setCompanyCode(int companyCode) { this.companyCode = companyCode; }
  void setAutoDeleteTime(Date autoDeleteTime) { this.autoDeleteTime = autoDeleteTime; }
  void setAutoDeleteTime(LocalDateTime autoDeleteTime) { this.autoDeleteTime = DateUtils.asDate(autoDeleteTime); }
  void setMediaType(String mediaType) { this.mediaType = mediaType; }
  void setCreateBy(int createBy) { this.createBy = createBy; }
  void setFileCreationTime(Date fileCreationTime) { this.fileCreationTime = fileCreationTime; }
  void setFileCreationTime(LocalDateTime fileCreationTime) { this.fileCreationTime = DateUtils.asDate(fileCreationTime); }
  void setEnableCompression(boolean enableCompression) { this.enableCompression = enableCompression; }
  void setEnableVersionControl(boolean enableVersionControl) { this.enableVersionControl = enableVersionControl; }

  /**
   * @see de.bravania.shared.db.file.DatabaseFile#updateFile(java.io.File, java.lang.String, java.lang.String, int, java.util.Date, boolean, java.util.Date)
   */
  public void updateFile(File file, String name, String mediaType, int changeBy, Date fileModificationTime, boolean enableVersionControl, Date autoDeleteTime) throws DatabaseFileException
  {
    // Both the file and a positive user id are required.
    if ((file == null) || (changeBy <= 0)) throw new IllegalArgumentException("file und/oder changeBy waren nicht gesetzt");

    // Missing name and modification time default to the file's own name and last-modified time.
    if (name == null) name = file.getName();
    if (fileModificationTime == null) fileModificationTime = new Date(file.lastModified());
    
    // A change of the versioning mode is refused before any field is assigned, so a refused call
    // leaves the object unchanged.
    if (this.enableVersionControl != enableVersionControl) throw new RuntimeException("Das Ändern der Eigenschaft von enableVersionControl wird noch nicht unterstützt");
    
    this.name = name;
    this.mediaType = mediaType;
    // Only size is set here; the private updateFile derives dbSize from the bytes it actually
    // writes.
    this.size = file.length();
    this.changeBy = changeBy;
    this.fileModificationTime = fileModificationTime;
    this.changeTime = new Date();
    this.enableVersionControl = enableVersionControl;
    // A null expiry keeps the current one, so this method cannot clear it.
    if (autoDeleteTime != null) this.autoDeleteTime = autoDeleteTime;

    try
    {
      // The newly opened stream is handed to the private updateFile, which reads it to its end.
      updateFile(new FileInputStream(file));
    }
    catch (FileNotFoundException e)
    {
      throw new DatabaseFileException(e);
    }
  }
  
  /**
   * @see de.bravania.shared.db.file.DatabaseFile#updateFile(java.io.InputStream, long, java.lang.String, java.lang.String, int, java.util.Date, boolean, java.util.Date)
   */
  public void updateFile(InputStream is, long length, String name, String mediaType, int changeBy, Date changeTime, boolean enableVersionControl, Date autoDeleteTime) throws DatabaseFileException
  {
    // Here the name is mandatory and must not be empty, unlike the File variant, which falls back
    // to the file name.
    if ((is == null) || (changeBy <= 0) || (name == null) || ("".equals(name))) throw new IllegalArgumentException("file, changeBy und/oder der Dateiname waren nicht gesetzt");
    
    // The changeTime parameter becomes the stored file modification time (file_time), while the
    // changeTime field is always set to now; a null parameter also means now.
    if (changeTime == null) changeTime = new Date();
    if (this.enableVersionControl != enableVersionControl) throw new RuntimeException("Das Ändern der Eigenschaft von enableVersionControl wird noch nicht unterstützt");
    
    this.name = name;
    this.mediaType = mediaType;
    // length is taken as the uncompressed size and, without compression, as the byte count bound
    // from the stream.
    this.size = length;
    this.changeBy = changeBy;
    this.fileModificationTime = changeTime;
    this.changeTime = new Date();
    if (autoDeleteTime != null) this.autoDeleteTime = autoDeleteTime;
    
    // Runs the actual write with the fields set above.
    updateFile(is);
  }
  
  /**
   * @see de.bravania.shared.db.file.DatabaseFile#downloadToFile(java.io.File)
   */
  public void downloadToFile(File file) throws DatabaseFileException
  {
    // Reads the content of the version that file_header.file_data_id points to, which is the
    // current one, not the first.
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try
    {
      c = database.getConnection(false);
      
      String sql = "SELECT file_data.data FROM file_header as file_header JOIN file_data as file_data ON file_data.id = file_header.file_data_id WHERE file_header.id = ?";
      
      ps = c.prepareStatement(sql);
      ps.setInt(1, this.id);
      
      rs = ps.executeQuery();
      // A missing row is raised as FileNotFoundException, so the IOException handler below wraps
      // it in DatabaseFileException.
      if (rs.next() == false) throw new FileNotFoundException("Unbekanntes File. ID " + id + " wurde nicht gefunden");
            
      // The whole stored value is held in memory; when compression is on it is decompressed into
      // the target file, otherwise it is written unchanged.
      if (enableCompression)
      {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        
        bOut.write(rs.getBytes(1));
        FileUtils.decompressStream(new ByteArrayInputStream(bOut.toByteArray()), new FileOutputStream(file));
      }
      else
      {
        try (BufferedOutputStream fOut = new BufferedOutputStream(new FileOutputStream(file)))
        {
          fOut.write(rs.getBytes(1));        
        }         
      }
    } catch (IOException e) {
     throw new DatabaseFileException("Fehler beim Download der Daten",e);
    } catch (SQLException e) {
      throw new DatabaseFileException("Fehler beim Download der Daten",e);
    } finally {
      // Only a query ran, so the resources are closed without a rollback.
      database.closeResources(c, ps, rs);
    }
    // Runs only after a successful download and gives the target the stored modification time; the
    // boolean result of setLastModified is not checked.
    file.setLastModified(fileModificationTime.getTime());
  }
  
  @Override
  public InputStream getInputStream() throws DatabaseFileException
  {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    // Runs the same query as downloadToFile, but collects the content, decompressed if needed, in
    // memory, so memory use grows with the file size.
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    
    try
    {
      c = database.getConnection(false);
      
      String sql = "SELECT file_data.data FROM file_header as file_header JOIN file_data as file_data ON file_data.id = file_header.file_data_id WHERE file_header.id = ?";
      
      ps = c.prepareStatement(sql);
      ps.setInt(1, this.id);
      
      rs = ps.executeQuery();
      // A missing row becomes FileNotFoundException and is wrapped by the IOException handler
      // below.
      if (rs.next() == false) throw new FileNotFoundException("Unbekanntes File. ID " + id + " wurde nicht gefunden");
            
      if (enableCompression)
      {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        
        bOut.write(rs.getBytes(1));
        FileUtils.decompressStream(new ByteArrayInputStream(bOut.toByteArray()), outStream);
      }
      else
      {
        outStream.write(rs.getBytes(1));
      }
    } catch (IOException e) {
     throw new DatabaseFileException("Fehler beim Download der Daten",e);
    } catch (SQLException e) {
      throw new DatabaseFileException("Fehler beim Download der Daten",e);
    } finally {
      database.closeResources(c, ps, rs);
    }
    
    // The returned stream is detached from the database, because the connection is already closed
    // before the caller reads a byte.
    return new ByteArrayInputStream(outStream.toByteArray());
  }

  /**
   * Deletes, in its own transaction, the file_data row that this header's create_file_data_id
   * names.
   */
  public void delete() throws DatabaseFileException
  {
    Connection c = null;
    PreparedStatement ps = null;

    try
    {
      c = database.getConnection(false);
      
      String sql = "DELETE FROM file_data WHERE id = (SELECT create_file_data_id FROM file_header WHERE file_header.id = ?)";
      ps = c.prepareStatement(sql);
      int col = 1;
      ps.setInt(col++, id);
      ps.executeUpdate();
      c.commit();
    } catch (SQLException e) {
      throw new DatabaseFileException("Fehler beim Löschen der Datei", e);
    } finally {
      database.rollbackAndCloseResources(ps, c);
    }
  }
  
  /**
   * Laden der Daten
   */
  private void loadData() throws DatabaseFileException
  {
    // Fills every persisted field and, when present, the metadata with its tags from a single
    // query for this id.
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try
    {
      c = database.getConnection(false);
      
      // One row per file: the LEFT JOINs keep files without metadata or tags, and GROUP BY with
      // string_agg folds the tag rows into one text value of id:name pairs joined by commas.
      String sql = "SELECT OCTET_LENGTH(current_data.data), current_data.length, current_data.name, file_header.plugin, current_data.media_type, current_data.change_by AS changed_by, current_data.change_time AS changed_time, current_data.file_time AS file_last_modification_time, file_header.company_code, file_header.create_by, file_header.create_time, create_data.file_time AS file_creation_time, file_header.enable_compression, file_header.enable_version_control, file_header.auto_delete_time, meta.id, meta.file_reference, meta.direction, meta.process_id, meta.trace_file, meta.error_file, meta.archive_file, meta.description, string_agg(tag.id || ':' || tag.name, ',') FROM file_header as file_header JOIN file_data AS current_data ON current_data.id = file_header.file_data_id JOIN file_data AS create_data ON create_data.id = file_header.create_file_data_id LEFT JOIN file_metadata AS meta ON meta.file_header_id = file_header.id LEFT JOIN file_metadata_tag_file_metadata AS meta_tags on meta_tags.file_metadata_id = meta.id LEFT JOIN file_metadata_tag AS tag ON meta_tags.file_metadata_tag_id = tag.id WHERE file_header.id = ? GROUP BY file_header.id, current_data.id, create_data.id, meta.id";
      
      ps = c.prepareStatement(sql);
      ps.setInt(1, id);
      rs = ps.executeQuery();
      if (rs.next() == false) throw new DatabaseFileException("Unbekanntes File. ID " + id + " wurde nicht gefunden");
      
      // Columns are read strictly in select-list order by incrementing col, so any change to the
      // SELECT list must be mirrored in the reads below.
      int col = 1;
      
      // OCTET_LENGTH gives the stored byte count, which is the compressed size for compressed
      // files, while the length column holds the original size.
      this.dbSize = rs.getLong(col++);
      this.size = rs.getLong(col++);
      this.name = rs.getString(col++);
      this.plugin = rs.getString(col++);
      this.mediaType = rs.getString(col++);
      this.changeBy = rs.getInt(col++);
      this.changeTime = rs.getTimestamp(col++);
      this.fileModificationTime = rs.getTimestamp(col++);
      this.companyCode = rs.getInt(col++);
      this.createBy = rs.getInt(col++);
      this.createTime = rs.getTimestamp(col++);
      // The creation time is the file_time of the row that create_file_data_id points to;
      // changeBy, changeTime and fileModificationTime come from the current version.
      this.fileCreationTime = rs.getTimestamp(col++);
      this.enableCompression = rs.getBoolean(col++);
      this.enableVersionControl = rs.getBoolean(col++);
      this.autoDeleteTime = rs.getTimestamp(col++);
      
      // getInt returns 0 for SQL NULL, so wasNull tells apart a file without a metadata row; in
      // that case metadata stays null and the remaining columns are not read.
      int metadataId = rs.getInt(col++);
      if (rs.wasNull() == false)
      {
        metadata = new DefaultMetadata();
        metadata.setId(metadataId);
        metadata.setFileReference(rs.getString(col++));
        
        Metadata.Direction direction = null;

        // Codes 1 to 3 reverse the mapping in saveMetadata; any other value, including 0 read from
        // NULL, falls back to Local.
        switch (rs.getInt(col++))
        {
          case 1: // Local
            direction = Metadata.Direction.Local;
            break;
          case 2: // Incoming
            direction = Metadata.Direction.Incoming;
            break;
          case 3: // Outgoing
            direction = Metadata.Direction.Outgoing;
            break;
          default:
            direction = Metadata.Direction.Local;
            break;
        }
        
        metadata.setDirection(direction);
        // A NULL process id is read as 0, which saveMetadata writes back as NULL.
        metadata.setProcessId(rs.getInt(col++));
        metadata.setTraceFile(rs.getBoolean(col++));
        metadata.setErrorFile(rs.getBoolean(col++));
        metadata.setArchiveFile(rs.getBoolean(col++));
        metadata.setDescription(rs.getString(col++));
        
        String tags = rs.getString(col++);
        if (tags != null)
        {
          String[] tagArray = tags.split(",");
          for (String tagString : tagArray)
          {
            // Each entry is split at its first colon only, so a name may itself contain colons:
            // "3:Invoice,7:A:B" gives the tags (3, Invoice) and (7, A:B).
            String[] values = tagString.split(":",2);
            DefaultTag tag = new DefaultTag();
            tag.setId(Integer.parseInt(values[0]));
            tag.setName(values[1]);
            metadata.getTags().add(tag);
          }
        }
      }
    } catch (SQLException e) {
      throw new DatabaseFileException("Fehler beim Laden der Daten", e);
    } finally {
      database.closeResources(c, ps, rs);
    }
  }

  /**
   * Speichern der Datei in der Datenbank
   * Das Schreiben der Datei in der Datenbank läuft in zwei Schritten ab:
   * 1. Eintrag in der Tabelle 'file_data' hinzufügen
   * 
   * 2. Eintrag in der Tabelle 'file_header' hinzufügen
   * die neue ID aus 'file_data' wird als create- und current-ID gespeichert
   * 
   * Anschließend werden ggf. die Metadaten gespeichert
   * @throws DatabaseFileException 
   */
  protected void create() throws DatabaseFileException
  {
    // A source and a known size are both required before any database work starts.
    if (this.is == null)
    {
      throw new DatabaseFileException("Es wurde keine Quelle gesetzt");
    }
    if (this.size < 0)
    {
      throw new DatabaseFileException("Das Zwischenspeichern in eine Datei wurde noch nicht implementiert");
    }

    // Zero or negative user ids, which the empty-constructor path can leave, are replaced by 1.
    if (createBy <= 0) createBy = 1;
    if (changeBy <= 0) changeBy = 1;
    
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    BufferedInputStream bIn = null;

    try
    {
      // Daten komprimieren
      if (enableCompression)
      {
        // Compressed content is built completely in memory because the insert needs the exact byte
        // count; 10,000 input bytes that compress to 2,500 give dbSize 2,500 while size stays
        // 10,000.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.compressStream(is, out);

        bIn = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));

        dbSize = out.size();
      }
      else
      {
        bIn = new BufferedInputStream(is);
        // Without compression the stream is bound directly, and size stands for its byte count.
        dbSize = size;
      }

      c = database.getConnection(false);

      String sql = "INSERT INTO file_data (data, length, name, media_type, file_time, change_time, change_by) VALUES(?, ?, ?, ?, ?, ?, ?)";
      ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      int col = 1;
      // The stream is bound with dbSize as its length, so without compression size must equal the
      // stream's real length.
      ps.setBinaryStream(col++, bIn, (int) dbSize);
      ps.setLong(col++, size);
      ps.setString(col++, name);
      if (mediaType != null) ps.setString(col++, mediaType);
      else  ps.setNull(col++, Types.NULL);
      ps.setTimestamp(col++, new java.sql.Timestamp(fileModificationTime.getTime()));
      ps.setTimestamp(col++, new java.sql.Timestamp(changeTime.getTime()));
      ps.setInt(col++, changeBy);
      ps.executeUpdate();
      // The generated key of the new file_data row links the header in the second insert.
      rs = ps.getGeneratedKeys();
      rs.next();
      int dataId = rs.getInt(1);
      // Closed here so that ps and rs can be reused for the header insert.
      database.closeResources(ps, rs);

      sql = "INSERT INTO file_header (plugin, company_code, file_data_id, create_file_data_id, create_time, create_by, enable_compression, enable_version_control, auto_delete_time) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

      ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      col = 1;
      ps.setString(col++, plugin);
      ps.setInt(col++, companyCode);
      // The first version serves as both the current and the creation version; later versioned
      // updates move only file_data_id.
      ps.setInt(col++, dataId);
      ps.setInt(col++, dataId);
      ps.setTimestamp(col++, new java.sql.Timestamp(createTime.getTime()));
      ps.setInt(col++, createBy);
      ps.setBoolean(col++, enableCompression);
      ps.setBoolean(col++, enableVersionControl);
      if (autoDeleteTime == null) ps.setNull(col++, Types.NULL);
      else ps.setTimestamp(col++, new java.sql.Timestamp(autoDeleteTime.getTime()));
      ps.executeUpdate();
      rs = ps.getGeneratedKeys();
      rs.next();
      // id is known only after the header insert, and saveMetadata binds it as file_header_id, so
      // metadata can only be saved after this point.
      this.id = rs.getInt(1);
      
      if (metadata != null) saveMetadata(c);

      // The commit comes only after the data row, the header and any metadata have all been
      // written.
      c.commit();
    }
    catch (SQLException e)
    {
      throw new DatabaseFileException("Fehler bei der Anlage der Datei", e);
    }
    catch (IOException e)
    {
      throw new DatabaseFileException("Fehler bei der Anlage der Datei", e);
    }
    finally
    {
      database.rollbackAndCloseResources(c, ps, rs);
      // Closing the buffered wrapper also closes the stream it wraps, which without compression is
      // the content source is.
      try { bIn.close(); } catch (IOException e) { /* Keine Behandlung möglich */  }
    }
  }

  /**
   * Aktualisieren der Datei in der Datenbank
   * 
   * @param in Quelldaten
   * @throws DatabaseFileException 
   */
  private void updateFile(InputStream in) throws DatabaseFileException
  {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    BufferedInputStream bIn = null;

    try
    {
      // Daten komprimieren
      if (enableCompression)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.compressStream(in, out);

        bIn = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));

        dbSize = out.size();
      }
      else
      {
        bIn = new BufferedInputStream(in);
        dbSize = size;
      }

      // With auto-commit off, the statements below form one transaction that ends with the commit
      // further down.
      c = database.getConnection(false);
      c.setAutoCommit(false);
      
      // Looks up the current version's file_data id, which the versioned branch links as
      // previous_id and the unversioned branch overwrites.
      String sql = "SELECT file_data_id FROM file_header as file_header WHERE file_header.id = ?";
      ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      int col = 1;
      ps.setInt(col++, id);
      rs = ps.executeQuery();
      if (rs.next() == false) throw new DatabaseFileException("Unbekanntes File. ID " + id + " wurde nicht gefunden");
      int dataId = rs.getInt(1);
      rs.close();
      ps.close();

      // Versioned: a new file_data row is added whose previous_id points at the current one, and
      // the header is moved to it, so older versions remain as a chain; if the current row is 12
      // and the new row gets 15, row 15 stores previous_id 12 and file_data_id becomes 15.
      if (this.enableVersionControl)
      {
        sql = "INSERT INTO file_data (data, length, name, media_type, previous_id, file_time, change_time, change_by) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        col = 1;
        ps.setBinaryStream(col++, bIn, (int) dbSize);
        ps.setLong(col++, size);
        ps.setString(col++, name);
        if (mediaType != null) ps.setString(col++, mediaType);
        else ps.setNull(col++, Types.NULL);
        ps.setInt(col++, dataId);
        ps.setTimestamp(col++, new java.sql.Timestamp(fileModificationTime.getTime()));
        ps.setTimestamp(col++, new java.sql.Timestamp(changeTime.getTime()));
        ps.setInt(col++, changeBy);
        ps.executeUpdate();
        rs = ps.getGeneratedKeys();
        rs.next();
        dataId = rs.getInt(1);
        database.closeResources(ps, rs);
        
        // This header update also writes auto_delete_time, so the versioned branch needs no
        // separate updateAutoDeleteTime call.
        sql = "UPDATE file_header as file_header SET file_data_id = ?, enable_version_control = ?, auto_delete_time = ? WHERE id = ?";
        ps = c.prepareStatement(sql);
        col = 1;
        ps.setInt(col++, dataId);
        ps.setBoolean(col++, enableVersionControl);
        if (autoDeleteTime != null) ps.setTimestamp(col++, new java.sql.Timestamp(autoDeleteTime.getTime()));
        else ps.setNull(col++, Types.NULL);
        ps.setInt(col++, id);
        ps.executeUpdate();
      }
      else
      {
        // Unversioned: the current row is overwritten in place and no earlier content is kept.
        sql = "UPDATE file_data SET data=?, length=?, name=?, media_type =?, file_time=?, change_time=?, change_by=? WHERE id = ?";
        ps = c.prepareStatement(sql);
        col = 1;
        ps.setBinaryStream(col++, bIn, (int) dbSize);
        ps.setLong(col++, size);
        ps.setString(col++, name);
        if (mediaType != null) ps.setString(col++, mediaType);
        else ps.setNull(col++, Types.NULL);
        ps.setTimestamp(col++, new java.sql.Timestamp(fileModificationTime.getTime()));
        ps.setTimestamp(col++, new java.sql.Timestamp(changeTime.getTime()));
        ps.setInt(col++, changeBy);
        ps.setInt(col++, dataId);
        ps.executeUpdate();
      }
      
      c.commit();
      // The unversioned branch saves the expiry afterwards with its own connection and commit, so
      // a failure there is reported after the content change is already committed.
      if (!this.enableVersionControl) updateAutoDeleteTime(); // versioniert schreibt es oben der Kopf mit
    }
    catch (SQLException e)
    {
      throw new DatabaseFileException("Fehler beim Aktualisieren der Daten", e);
    }
    catch (IOException e)
    {
      throw new DatabaseFileException("Fehler beim Komprimieren der Daten", e);
    }
    finally
    {
      database.rollbackAndCloseResources(c, ps, rs);
      try { bIn.close(); } catch (IOException e) { /* Keine Behandlung möglich */  }
    }
  }

  /**
   * Writes the metadata row and its tag links on the caller's connection without committing;
   * create() and setArchiveFlag commit right after calling it.
   */
  private void saveMetadata(Connection c) throws SQLException
  {
    ResultSet rs = null;
    PreparedStatement ps = null;
    int col;
    int direction = 0;
    
    // Reverses the mapping in loadData: Local is 1, Incoming 2 and Outgoing 3, and any other
    // direction leaves 0.
    switch (metadata.getDirection())
    {
      case Local:
        direction = 1;
        break;
      case Incoming:
        direction = 2;
        break;
      case Outgoing:
        direction = 3;
        break;
      default:
        break;
    }

    // A metadata id of 0 means no row exists yet, so the row is inserted and the generated id
    // stored back; otherwise the existing row is updated.
    boolean insert = (metadata.getId() == 0);
    
    try
    {
      // Metadaten speichern
      if (insert) ps = c.prepareStatement("INSERT INTO file_metadata (file_header_id, file_reference, direction, process_id, trace_file, error_file, archive_file, description) VALUES(?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
      else ps = c.prepareStatement("UPDATE file_metadata SET file_header_id=?, file_reference=?, direction=?, process_id=?, trace_file=?, error_file=?, archive_file=?, description=? WHERE id = ?");
      col = 1;
      ps.setInt(col++, id);
      if (metadata.getFileReference() == null) ps.setNull(col++, Types.NULL);
      else ps.setString(col++, metadata.getFileReference());
      ps.setInt(col++, direction);
      // A process id of 0 is stored as NULL, and loadData reads NULL back as 0, so both forms mean
      // the same.
      if (metadata.getProcessId() == 0) ps.setNull(col++, Types.NULL);
      else ps.setInt(col++, metadata.getProcessId());
      ps.setBoolean(col++, metadata.isTraceFile());
      ps.setBoolean(col++, metadata.isErrorFile());
      ps.setBoolean(col++, metadata.isArchiveFile());
      if (metadata.getDescription() == null) ps.setNull(col++, Types.NULL);
      else ps.setString(col++, metadata.getDescription());
      if (insert)
      {
        ps.executeUpdate();
        rs = ps.getGeneratedKeys();
        rs.next();
        metadata.setId(rs.getInt(1));
        rs.close();
        ps.close();
      }
      else 
      { 
        // The update has one more parameter, the row id in its WHERE clause, bound after the eight
        // shared ones.
        ps.setInt(col++, metadata.getId());
        ps.executeUpdate();
        ps.close();        
      }

      // On update, all existing tag links are removed first, so the stored links end up matching
      // the current tag list, even when that list is empty.
      if (insert == false)
      {
        // Vorhandene Tags entfernen
        ps = c.prepareStatement("DELETE FROM file_metadata_tag_file_metadata WHERE file_metadata_id = ?");
        ps.setInt(1, metadata.getId());
        ps.executeUpdate();
        ps.close();
      }

      // Tags speichern
      List<Tag> tags = metadata.getTags();
      // Only tag ids are linked, so each tag must already exist in file_metadata_tag; an empty
      // list skips the batch.
      if (tags.size() > 0)
      {
        ps = c.prepareStatement("INSERT INTO file_metadata_tag_file_metadata (file_metadata_id, file_metadata_tag_id) VALUES(?,?)");
        for (Tag tag : tags)
        {
          col = 1;
          ps.setInt(col++, metadata.getId());
          ps.setInt(col++, tag.getId());
          
          ps.addBatch();
        }
        ps.executeBatch();
        ps.close();
      }
    } finally {
      // Releases only this method's statement and result set; the connection stays open for the
      // caller.
      database.closeResources(ps, rs);
    }
  }
}
