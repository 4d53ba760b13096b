package de.bravania.client;

/**
 * COBOL-Laufzeit der DMS-Installation: ACUCobol (wrun32.exe vorhanden) oder isCOBOL.
 */
public enum CobolEnvironmentType {
	ACUCobol, ISCobol
}
