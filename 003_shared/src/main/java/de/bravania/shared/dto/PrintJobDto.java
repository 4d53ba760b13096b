/*
 * Describes a print job as a mutable bean, together with the enums that code its settings. Each
 * enum constant carries a display label and an internal id or key, and most enums map an id or key
 * back to a constant, returning null when nothing matches. The full constructor sets creation and
 * change time to the same instant. updateChangeTime later moves only the change time. The setters
 * never touch either time.
 */
package de.bravania.shared.dto;

import java.time.LocalDateTime;

public class PrintJobDto {
	/**
	 * Internal ids 1 to 5 follow declaration order, e.g. valueOfId(4) gives ZUGFERD and
	 * valueOfId(6) gives null.
	 */
	public enum PrintVariation {
		NORMAL("Normal", 1), 
		ARCHIV("Archiv", 2),
		EXTERN("Extern", 3),
		ZUGFERD("ZUGFeRD", 4),
		XRECHNUNG("XRechnung", 5)
		;
		
		/**
		 * getName returns this label, which can differ from the enum's own name(), e.g.
		 * ZUGFERD.getName() is "ZUGFeRD" while name() is "ZUGFERD".
		 */
		private String name;
		private int internalId;
		
		PrintVariation(String name, int internalId) {
			this.name = name;
			this.internalId = internalId;
		}
		
		public String getName() {
			return name;
		}
		
		public int getInternalId() {
			return internalId;
		}

		/**
		 * Returns null for any unmatched id, so callers have to handle null.
		 */
		public static PrintVariation valueOfId(int value) {
			switch (value) {
			case 1:
				return NORMAL;
			case 2:
				return ARCHIV;
			case 3:
				return EXTERN;
			case 4:
				return ZUGFERD;
			case 5:
				return XRECHNUNG;
			}
			return null;
		}
	}
	
	/**
	 * valueOfId maps 1 to MANUELL and 2 to MAIL; any other id gives null.
	 */
	public enum PostProcessing {
		MANUELL("Manuell", 1), 
		MAIL("Mail", 2)
		;	
		
		private String name;
		private int internalId;

		PostProcessing(String name, int internalId) {
			this.name = name;
			this.internalId = internalId;
		}
		
		public String getName() {
			return name;
		}
		
		public int getInternalId() {
			return internalId;
		}

		public static PostProcessing valueOfId(int value) {
			switch (value) {
			case 1:
				return MANUELL;
			case 2:
				return MAIL;
			}
			return null;
		}
	}
	
	/**
	 * Only id 1 maps to a constant; every other id gives null.
	 */
	public enum DocumentType {
		RECHNUNG("Rechnung", 1)
		;
		private String name;
		private int internalId;
		
		DocumentType(String name, int internalId) {
			this.name = name;
			this.internalId = internalId;
		}
		
		public String getName() {
			return name;
		}	
		
		public int getInternalId() {
			return internalId;
		}

		public static DocumentType valueOfId(int value) {
			switch (value) {
			case 1:
				return RECHNUNG;
			}
			return null;
		}
	}
	
	/**
	 * Coded by single letters instead of numbers.
	 */
	public enum DocumentPart {
		KUNDE("Kunde", "K"), 
		GARANTIE("Garantie", "G"), 
		INTERN("Intern", "I");
		
		private String name;
		private String internalKey;
		
		DocumentPart(String name, String internalKey) {
			this.name = name;
			this.internalKey = internalKey;
		}
		
		public String getName() {
			return name;
		}	
		
		public String getInternalKey() {
			return internalKey;
		}

		/**
		 * The match is exact and case-sensitive, e.g. "k" gives null. A null key throws
		 * NullPointerException, because Java's switch on a String dereferences it.
		 */
		public static DocumentPart valueOfKey(String key) {
			switch (key) {
			case "K":
				return KUNDE;
			case "I":
				return INTERN;
			case "G":
				return GARANTIE;
			}
			return null;
		}
	}	
	
	/**
	 * Ids go up in gaps of ten, from 10 to 99, so they do not equal ordinal(). Unlike the other
	 * enums, this one has no id-to-constant lookup.
	 */
	public enum PrintState {

		VERARBEITUNG_COBOL("Verarbeitung durch das DMS", 10),
		WARTEN_AUF_PDF("Warten auf PDF-Erstellung", 20),
		ZUGFERD_XML_ERZEUGEN("ZUGFeRD XML-Datei erstellen", 30),
		ZUGFERD_PDF_ERZEUGEN("ZUGFeRD PDF-Datei erstellen", 40),
		ABSCHLIESSEN("Abschluss der Verarbeitung", 90),
		ABGESCHLOSSEN("Abgeschlossen", 99);
		
		private String descritpion;
		private int internalId;
		
		PrintState(String description, int internalId) {
			this.descritpion = description;
			this.internalId = internalId;
		}
		
		public String getDescritpion() {
			return descritpion;
		}	
		
		public int getInternalId() {
			return internalId;
		}
	}

	
	/**
	 * A primitive that stays 0 until setId. The other reference ids are boxed Integers, so null
	 * can mark them as unset.
	 */
	private int id;
	private Integer firma;
	private Integer mitarbeiterId;
	private String clientUUID;
	private PrintVariation printVariation;
	private PostProcessing postProcessing;
    private String printerName;
    private boolean automaticPrint;
    private String documentNumber;
    private DocumentType documentType;
    private DocumentPart documentPart;
    private String customerNumber;
    private String customerMailAddress;
    private String programm;
    private String cobolParams;
    private PrintState status;
    private boolean active;
    /**
     * Boxed, so unlike active it can also be null. It stays null until setSuccess is called.
     */
    private Boolean success;
    private String lastMessage;
    /**
     * Five separate nullable file id slots, each with its own getter and setter.
     */
    private Integer file_1_id;
    private Integer file_2_id;
    private Integer file_3_id;
    private Integer file_4_id;
    private Integer file_5_id;
    private LocalDateTime createTime;
    private LocalDateTime changeTime;
    
    /**
     * Leaves every field at its default, including both times, unlike the full constructor.
     */
    public PrintJobDto() {
    }

	/**
	 * Sets only the listed fields. id, firma, documentNumber, documentPart, the customer fields,
	 * success and the file ids keep their defaults.
	 */
	public PrintJobDto(PrintVariation printVariation, PostProcessing postProcessing,
            String printerName, boolean automaticPrint, DocumentType documentType,
            String cobolParams, PrintState status, boolean active) {
		super();
		this.printVariation = printVariation;
		this.postProcessing = postProcessing;
		this.printerName = printerName;
		this.automaticPrint = automaticPrint;
		this.documentType = documentType;
		this.cobolParams = cobolParams;
		this.status = status;
		this.active = active;
		this.createTime = LocalDateTime.now();
		// Both fields share one LocalDateTime value. It is immutable, so a later updateChangeTime
		// does not affect createTime.
		this.changeTime = createTime;
	}
	
	/**
	 * Uses the system clock. No setter calls this method, so a caller that changes the job must
	 * call it to move the change time.
	 */
	public void updateChangeTime() {
		this.changeTime = LocalDateTime.now();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getFirma() {
		return firma;
	}

	public void setFirma(Integer firma) {
		this.firma = firma;
	}

	public Integer getMitarbeiterId() {
		return mitarbeiterId;
	}

	public void setMitarbeiterId(Integer mitarbeiterId) {
		this.mitarbeiterId = mitarbeiterId;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public PrintVariation getPrintVariation() {
		return printVariation;
	}

	public PostProcessing getPostProcessing() {
		return postProcessing;
	}
	
	

	/**
	 * @return the documentPart
	 */
	public DocumentPart getDocumentPart() {
		return documentPart;
	}

	/**
	 * @param documentPart the documentPart to set
	 */
	public void setDocumentPart(DocumentPart documentPart) {
		this.documentPart = documentPart;
	}

	public void setPostProcessing(PostProcessing postProcessing) {
		this.postProcessing = postProcessing;
	}

	public void setPrintVariation(PrintVariation printVariation) {
		this.printVariation = printVariation;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public boolean isAutomaticPrint() {
		return automaticPrint;
	}

	public void setAutomaticPrint(boolean automaticPrint) {
		this.automaticPrint = automaticPrint;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber) {
		this.documentNumber = documentNumber;
	}

	public DocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerMailAddress() {
		return customerMailAddress;
	}

	public void setCustomerMailAddress(String customerMailAddress) {
		this.customerMailAddress = customerMailAddress;
	}

	public String getProgramm() {
		return programm;
	}

	public void setProgramm(String programm) {
		this.programm = programm;
	}

	public String getCobolParams() {
		return cobolParams;
	}

	public void setCobolParams(String cobolParams) {
		this.cobolParams = cobolParams;
	}

	public PrintState getStatus() {
		return status;
	}

	public void setStatus(PrintState status) {
		this.status = status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public Integer getFile_1_id() {
		return file_1_id;
	}

	public void setFile_1_id(Integer file_1_id) {
		this.file_1_id = file_1_id;
	}

	public Integer getFile_2_id() {
		return file_2_id;
	}

	public void setFile_2_id(Integer file_2_id) {
		this.file_2_id = file_2_id;
	}

	public Integer getFile_3_id() {
		return file_3_id;
	}

	public void setFile_3_id(Integer file_3_id) {
		this.file_3_id = file_3_id;
	}

	public Integer getFile_4_id() {
		return file_4_id;
	}

	public void setFile_4_id(Integer file_4_id) {
		this.file_4_id = file_4_id;
	}

	public Integer getFile_5_id() {
		return file_5_id;
	}

	public void setFile_5_id(Integer file_5_id) {
		this.file_5_id = file_5_id;
	}

	public LocalDateTime getCreateTime() {
		return createTime;
	}

	/**
	 * Replaces the creation time directly, without the clock and without touching changeTime.
	 */
	public void setCreateTime(LocalDateTime createTime) {
		this.createTime = createTime;
	}

	public LocalDateTime getChangeTime() {
		return changeTime;
	}

	/**
	 * Sets the change time to the given value rather than to the current time as updateChangeTime
	 * does.
	 */
	public void setChangeTime(LocalDateTime changeTime) {
		this.changeTime = changeTime;
	}
	
}
