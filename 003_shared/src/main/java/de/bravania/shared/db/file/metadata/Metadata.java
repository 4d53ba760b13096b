package de.bravania.shared.db.file.metadata;

import java.util.List;

/**
 * General model interface for file metadata.
 * 
 *
 */
public interface Metadata {

	/**
	 * Different direction types which describes whether can file is local (and identifies the owner
	 * company or an external company where the file is destined to or is received from).
	 * 
	 *
	 */
	public enum Direction {
		
		/**
		 * The file belongs to the owning company itself.
		 */
		Local,
		
		/**
		 * The file is destined for an external company.
		 */
		Outgoing,
		
		/**
		 * The file was received from an external company.
		 */
		Incoming
	}
	
	/**
	 * Get metadata id.
	 * 
	 * @return Metadatum id.
	 */
	public int getId();
	
	/**
	 * Get file id which is associated with that metadatum.
	 * 
	 * @return File id.
	 */
	public int getFileId();
	
	/**
	 * Get file direction.
	 * 
	 * @return File direction.
	 */
	public Direction getDirection();
	
	/**
	 * Get process which relates to that file.
	 * 
	 * @return Process id or <code>0</code>.
	 */
	public int getProcessId();

	/**
	 * Get whether this file is a trace file.
	 * 
	 * @return Trace files indicator.
	 */
	public boolean isTraceFile();
	
	/**
	 * Get whether this file is an error file.
	 * 
	 * @return Error files indicator.
	 */
	public boolean isErrorFile();
	
	/**
	 * Get whether this file is an archive file.
	 * 
	 * @return Archive files indicator.
	 */
	public boolean isArchiveFile();
	
	/**
	 * Get a file reference.
	 * 
	 * @return File reference or <code>null</code>.
	 */
	public String getFileReference();
	
	/**
	 * Get file description.
	 * 
	 * @return File description or <code>null</code>.
	 */
	public String getDescription();
	
	/**
	 * Get tags which is used to to describe the file.
	 * 
	 * @return List with tags.
	 */
	public List<Tag> getTags();
}
