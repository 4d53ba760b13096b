/*
 * Holds an immutable result of the DAT3 dialog: a return type, a contract type and a file, all
 * fixed at construction. The constructor is private, so instances come only from the two shared
 * constants or the factory, which stores its arguments unchecked.
 */
package de.bravania.client.dms.tools.dat3;

import java.io.File;

/**
 * Ergebnis des DAT3-Dialogs für das aufrufende DMS-Programm.
 */
public class DAT3Return {

	public enum ReturnType {
		CANCELLED,
		ASYNCHRONOUS,
		APPROVED_CONTRACT,
		APPROVED_IDENTIFICATION
	}

	/**
	 * Both shared constants carry null contract type and file.
	 */
	public static final DAT3Return cancelledReturn = new DAT3Return(ReturnType.CANCELLED, null, null);
	public static final DAT3Return asynchronReturn = new DAT3Return(ReturnType.ASYNCHRONOUS, null, null);

	private final ReturnType returnType;
	private final ContractType contractType;
	private final File file;

	private DAT3Return(ReturnType returnType, ContractType contractType, File file) {
		this.returnType = returnType;
		this.contractType = contractType;
		this.file = file;
	}

	public static DAT3Return CreateDAT3Return(ReturnType returnType, ContractType contractType, File file) {
		return new DAT3Return(returnType, contractType, file);
	}

	public ReturnType getReturnType() {
		return returnType;
	}

	public ContractType getContractType() {
		return contractType;
	}

	public File getFile() {
		return file;
	}
}
