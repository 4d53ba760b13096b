package de.bravania.shared.db.file;

import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.db.file.metadata.TagFactory;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Date;

/**
 * Ablage von Dateien (Reports, Tracefiles, Archivdateien) in der Datenbank
 * (Tabellen file_header, file_data, file_metadata, file_metadata_tag)
 */
public interface DatabaseFileServer {

	DatabaseFile createFile(File file, String name, String mediaType, int createBy, Date createTime,
			boolean enableCompression, boolean enableVersionControl, Date autoDelete) throws DatabaseFileException;

	DatabaseFile createFile(InputStream is, long length, String name, String mediaType, int createBy, Date createTime,
			boolean enableCompression, boolean enableVersionControl, Date autoDelete) throws DatabaseFileException;

	/** @param autoDeleteOffset Millisekunden bis zur automatischen Loeschung, 0 = nie */
	DatabaseFile createFile(File file, String name, String mediaType, int createBy, Date createTime,
			boolean enableCompression, boolean enableVersionControl, long autoDeleteOffset) throws DatabaseFileException;

	/** @param autoDeleteOffset Millisekunden bis zur automatischen Loeschung, 0 = nie */
	DatabaseFile createFile(InputStream is, long length, String name, String mediaType, int createBy, Date createTime,
			boolean enableCompression, boolean enableVersionControl, long autoDeleteOffset) throws DatabaseFileException;

	DatabaseFileBuilder createDatabaseFileBuilder();

	DatabaseFile loadFile(int id) throws DatabaseFileException;

	void deleteFile(int id) throws DatabaseFileException;

	/** Markiert die Dateien zur sofortigen Bereinigung */
	void markForCleanup(int... ids) throws DatabaseFileException;

	/** @param duration Aufbewahrungsdauer, null = Aufbewahrungsdauer der Tracefiles */
	void markForAutoDelete(Duration duration, int... ids) throws DatabaseFileException;

	TagFactory getTagFactory();

	MetadataBuilder createMetadataBuilder();

	/** @return Tage, die Tracefiles aufbewahrt werden */
	int getTracefilesKeepDays();

	/** @return naechste ID aus der Sequenz file_metadata_process_id_seq */
	int getNextGlobalUniqueProcessId() throws DatabaseFileException;
}
