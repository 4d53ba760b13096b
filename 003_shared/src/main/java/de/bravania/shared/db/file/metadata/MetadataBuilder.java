package de.bravania.shared.db.file.metadata;

/**
 * Fluent builder for Metadata. Every setter returns this builder for chaining. The no-argument
 * isTraceFile(), isErrorFile() and isArchiveFile() mark the file with that flag, and the boolean
 * setters can clear it again. build() produces the Metadata. init() removes everything added so
 * far, so one builder can be reused for the next file.
 */
public interface MetadataBuilder {

	/**
	 * Set direction type.
	 * 
	 * @param direction Direction type.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder setDirection(Metadata.Direction direction);
	
	/**
	 * Set process id which is associated to the file.
	 * 
	 * @param processId Process id.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder setProcessId(int processId);
	
	/**
	 * Set file as a trace file.
	 * 
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder isTraceFile();
	
	/**
	 * Set file as a trace file or not.
	 * 
	 * @param isTraceFile Trace file indicator.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder setTraceFile(boolean isTraceFile);
	
	/**
	 * Set file a error file.
	 * 
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder isErrorFile();
	
	/**
	 * Set file as an error file or not.
	 * 
	 * @param isErrorFile Error file indicator.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder setErrorFile(boolean isErrorFile);
	
	/**
	 * Set file as an archive file.
	 * 
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder isArchiveFile();
	
	/**
	 * Set file as an archive file or not.
	 * 
	 * @param isArchiveFile Archive file indicator.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder setArchiveFile(boolean isArchiveFile);
	
	/**
	 * Set an file reference by using a string.
	 * 
	 * @param reference File reference.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder setReference(String reference);
	
	/**
	 * Set a file description.
	 * 
	 * @param description File description.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder withDescription(String description);
	
	/**
	 * Set a tag which is associated with that file.
	 * 
	 * @param tag Tag.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder addTag(Tag tag);
	
	/**
	 * Set a tag which is associated with that file.
	 * 
	 * @param tag Tag.
	 * @return This instance (for chaining).
	 */
	public MetadataBuilder addTag(String tag);
	
	/**
	 * Build finally the metadatum.
	 * 
	 * @return Metadata instance.
	 */
	public Metadata build();
	
	/**
	 * Reset the builder by removing all added metadata.
	 */
	public void init();
}
