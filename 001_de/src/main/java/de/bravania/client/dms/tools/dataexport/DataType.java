package de.bravania.client.dms.tools.dataexport;

/**
 * Datentyp einer Spalte bzw. eines Wertes im Datenexport
 */
public enum DataType {
	string, integer, decimal, date
}
