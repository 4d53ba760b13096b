/*
 * Describes one export column by pairing its heading with a default data format; Default has an
 * empty heading.
 */
package de.bravania.client.dms.tools.dataexport;

/**
 * Beschreibt eine Spalte des Exports: Überschrift und Standard-Datenformat
 */
public class HeaderInformation {

	/** Spalte ohne Beschreibung */
	public static final HeaderInformation Default = new HeaderInformation("", ExportDataFormat.Default);

	private final String name;
	private final ExportDataFormat defaultDataFormat;

	/**
	 * Both values are final with no setters, so a column description cannot change once built.
	 */
	public HeaderInformation(String name, ExportDataFormat defaultDataFormat) {
		this.name = name;
		this.defaultDataFormat = defaultDataFormat;
	}

	public String getName() {
		return name;
	}

	public ExportDataFormat getDefaultDataFormat() {
		return defaultDataFormat;
	}
}
