package de.bravania.client.tools.smsclient;

import de.renvofen.csv.driver.CSVDriver;
import de.renvofen.csv.driver.CSVMetaData;
import de.renvofen.csv.driver.CSVReader;
import de.renvofen.csv.driver.ValueFormatException;
import de.renvofen.csv.driver.parser.ParserException;
import de.bravania.share.Environment;
import de.bravania.share.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;

/**
 * Enthält alle Daten, die aus dem CSV-Datei extrahiert wurden.
 */
public class MassSMSImportData extends AbstractTableModel {
	
	private File csvFile;
	
	// Header
	private String[] header;
	
	// Anzahl der Spalten
	private int columnCount = 0;
	
	// Datenzeilen
	private List<String[]> data;
	
	private boolean headerPresent = false;
	
	// Dateieinstellungen
	private Charset charset;
	
	/** Anzahl der leeren od. fehlenden Mobilnummern */
	private int emptyNumberCount = 0; 
	
	private int falseNumberCount = 0;
	
	// Spaltengrenzer-Zeichen
	private char separatorKey;
	
	// Textbegrenzer-Zeichen
	private char quoteKey;
	
	private String columnNames[];
	
	/** Spaltennummer wo die Empfänger-Nummern stehen */
	private int receiverNumberColumnIndex = -1;
	
	/** Indizes fuer Platzhalter */
	private int[] placeholderIndices;
	
	/**
	 * Konstruktor
	 * @param csvFile Die zu importierende Datei
	 */
	public MassSMSImportData(File csvFile) {
		this.csvFile = csvFile;
	}
	
	
	/**
	 * Liest alle in der Datei stehenden Daten ein.
	 * 
	 * @param charset Zeichensatz
	 * @param quoteKey Das Begrenzerzeichen fuer eintzelne Zellen
	 * @param separatorKey Das Begrenzerzeichen fuer eintzelne Spalten
	 * @param firstRecordContainsHeader Sind Kopfdaten vorhanden?
	 * 
	 * @throws IOException
	 */
	public void reloadData(Charset charset, char quoteKey, char separatorKey, boolean firstRecordContainsHeader) throws IOException {
		// These settings are kept so that reloadDataWithCSVReader reads the file the same way.
		headerPresent = firstRecordContainsHeader;		
		this.separatorKey = separatorKey;
		this.quoteKey = quoteKey;
		this.charset = charset;
        
		data = new ArrayList<String[]>();
        
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), charset));
			String line = null;
	        if ( firstRecordContainsHeader ) { 
	        	line = in.readLine();
	        	// A missing or blank first line returns with data empty, while header, columnCount
	        	// and the table listeners are left as they were.
	        	if( line == null || "".equals(line = line.trim()) ) {
	        		return;
	        	}
	        	if (line.endsWith(separatorKey+"")) { 
	    			line = line.substring(0, line.length()-1);
	    		}
	        	// split takes a regular expression, so quoting keeps separators such as '|' or '.'
	        	// literal.
	        	header = line.split(Pattern.quote("" + separatorKey + ""));
	        } else { 
	        	header = null;
	        }
	        
	        // Daten auslesen
	        while((line=in.readLine()) != null) {
	        	line = line.trim();
	        	if ( "".equals(line) ) continue;
				String[] values = Utils.parseLineOfDelimiterSeparatedColumns(line, separatorKey);
				data.add(values);
			}
	        
	        // Without a header, the column count comes from the first data row only.
	        if ( header == null ) {
	        	if (data.size() > 0 ) { 
		        	columnCount = data.get(0).length;
		        } else { 
		        	columnCount = 0;
		        }
	        } else {
	        	columnCount = header.length;
	        }
	        
		} finally {
			if(in != null) {
		        in.close();
			}
		}
		
		fireTableStructureChanged();
	}
	
	/**
	 * Ermittelt auf raffiniert aufwändige Weise, welche Spalte die Handy-Nummern enthält.
	 * @return Index der Spalte mit den meisten Mobilnummern oder -1
	 */
	public int guessMobileNumberColumn() {
		if (data.size() == 0 ) return -1;
		
		// mobileNumbersFound[0] is for column 0
		int[] mobileNumbersFound = new int[columnCount];
		
		// Zeilenweise
		for (int i = 0; i < data.size(); i++) {
			// Spaltenweise
			for (int j = 0; j < columnCount; j++) { 
				try {
					// A cell counts when normalizeNumber returns without throwing. Any exception,
					// including a row shorter than columnCount, counts as no number.
					SMSSender.normalizeNumber(data.get(i)[j]);
					// Zelle enthält eine gültige Mobilnummer
					mobileNumbersFound[j]++;
				} catch (Exception e) {
					// keine Mobilnummer
				}
			}
		}
		
		int colMaxHits = -1;
		int maxHits = 0;
		// Höchste mobileNumbersFound ermitteln
		for (int i = 0; i < mobileNumbersFound.length; i++) {
			// The strict comparison gives ties to the leftmost column, and a column with zero hits
			// is never returned.
			if (mobileNumbersFound[i] > 0 && mobileNumbersFound[i] > maxHits) {
				maxHits = mobileNumbersFound[i];
				colMaxHits = i;
			}
		}
		
		return colMaxHits;
	}
	
	
	/**
	 * Rereads the file with the charset, quote, separator and header flag stored by reloadData.
	 * Each row gets exactly columnCount trimmed values, and driver columns are 1-based. The two
	 * number counters are only incremented in this class, never set back to zero.
	 */
	public void reloadDataWithCSVReader() throws ParserException, IOException, ValueFormatException {
		
		InputStreamReader ir = new InputStreamReader(new FileInputStream(csvFile), charset);
        try {
            CSVDriver driver = new CSVDriver(ir, quoteKey, separatorKey, headerPresent);
            CSVReader reader = driver.start();
            
            data = new ArrayList<String[]>();
            
	        while (reader.next()) {
                String[] colData = new String[columnCount];
	        	for (int i = 0; i < columnCount; i++) {
	        		colData[i] = reader.getString(i+1).trim();
	        	}
	        	
	        	// Angegebene Nummer validieren
	        	if ( receiverNumberColumnIndex != -1) { 
	        		String number = colData[receiverNumberColumnIndex].trim();
	        		if ( "".equals(number) ) {  
	        			emptyNumberCount++;
	        			continue;
	        		} else {
	        			try {
	        				number = SMSSender.normalizeNumber(number);
	        				colData[receiverNumberColumnIndex] = number; // Evtl. geändert
	        			} catch ( MobileNumberFormatException e) {
	        				falseNumberCount++;
	        				continue;
	        			}
	        		}
	        	}
	        	
	        	data.add(colData);
	        }
	        
	        // Spaltennamen speichern
	        if ( headerPresent ) { 
	        	CSVMetaData metaData = reader.getCSVMetaData();
	        	List<String> colNames = new ArrayList<String>();
	        	for (int i = 0; i < metaData.getColumnCount(); i++) {
	        		colNames.add(metaData.getColumnNameFor(i+1));
	        	}
	        	columnNames = colNames.toArray(new String[0]);
	        }
	    }
        finally {
        	if( ir != null ) { try {ir.close();} catch (IOException ignore) {} }
        	// The file is removed in every case outside development, including after a parse
        	// error, so a later reload cannot read it again.
        	if ( ! Environment.DEVELOPMENT ) csvFile.delete();
	    }
	}
	
	/**
	 * Gibt den Spaltenbegrenzer-Buchstaben zurück.
	 * @return Spaltenbegrenzer
	 */
	public char getSeparatorKey() {
		return separatorKey;
	}
	
	/**
	 * Liefert alle Daten zurück.
	 * @return Alle Daten
	 */
	public List<String[]> getData() {
		return data;
	}	
	
	public boolean isHeaderPresent() {
		return headerPresent;
	}

	/**
	 * TableModel
	 */	
	public int getRowCount() {
		if ( data == null ) return 0;
		return data.size();
	}

	public int getColumnCount() {
		return columnCount;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		String[] row = data.get(rowIndex);
		// Rows shorter than columnCount show an empty string for the missing cells.
		if (columnIndex >= row.length) return "";
		return row[columnIndex];
	}
	
	public String getColumnName(int column) {
		// Names come from the header read by reloadData, not from columnNames.
		if( ! headerPresent ) return super.getColumnName(column);
		
		return header[column];
	}	
	
	public String[] getHeader() {
		return header;
	}
	
	/**
	 * Liefert den Spaltenindex der Mobilnummer.
	 * @return Spaltenindex der Mobilnummer
	 */
	public int getReceiverNumberColumnIndex() {
		return receiverNumberColumnIndex;
	}

	/**
	 * Setzt die Spaltennummer wo die Mobilfunknummer zu finden ist.
	 * @param numberColumnIndex
	 */
	public void setReceiverNumberColumnIndex(int numberColumnIndex) {
		this.receiverNumberColumnIndex = numberColumnIndex;
	}
	
	/**
	 * Gibt die Spaltennummer zurück, aus der fuer den Inhalt der Platzhalter genommen wird.
	 * Der Index 0 bedeutet die erste Spalte.
	 * 
	 * @return Spaltenindizes der Platzhalter
	 */
	public int[] getPlaceholderIndices() {
		return placeholderIndices;
	}

	/**
	 * Setzt die Nummer der Spalten, aus denen die Werte fuer die Platzalter kommen.
	 * Der Index 0 bedeutet die erste Spalte.
	 * @param selectedPlaceholderIndices
	 */
	public void setPlaceholderIndices(int[] selectedPlaceholderIndices) {
		this.placeholderIndices = selectedPlaceholderIndices;
	}

	/**
	 * Liefert Anzahl der Platzhalter.
	 * @return Anzahl
	 */
	public int getPlaceholderCount() {
		if ( placeholderIndices != null ) return placeholderIndices.length;
		return 0; 
	}

	/**
	 * Anzahl aller Datensätze
	 * @return Anzahl der Zeilen
	 */
	public int size() {
		if( data == null ) return 0;
		return data.size(); 
	}

	/**
	 * Liefert den Namen der Spalte des Platzhalters.
	 * @param index 0 ist der erste Platzhalter
	 * @return Der Name der Spalte
	 */
	public String getColumnNameForPlaceholder(int index) {
		if (  index >= getPlaceholderCount() )  return "Ung\u00fcltig";  
		
		if ( headerPresent ){  
			return columnNames[placeholderIndices[index]];
		}
		
		// The label uses the placeholder position, not the column: placeholder 1 mapped to column
		// 4 reads "Spalte 1".
		return "Spalte " + (index);
	}
	
	/**
	 * Liefert eine Nummer zu dem angegebenen Datensatz.
	 * @param rowIndex 0 entsricht der ersten Zeile
	 * @return Die Mobilfunknummer des Datensatzes
	 */
	public String getReceiverNumber(int rowIndex) {
		
		// Mobilfunknummer
		String nummer = data.get(rowIndex)[receiverNumberColumnIndex];
		// Requires setReceiverNumberColumnIndex first. After reloadDataWithCSVReader the value is
		// the normalized number.
		return nummer;
	}
	
	/**
	 * Liefert den Inhalt des Platzhalters.
	 * @param rowIndex
	 * @param placeholderIndex <em>Spaltennummer des Platzhalters</em>
	 * @return Inhalt des Platzhalters
	 */
	public String getColumnDataForPlaceholder(int rowIndex, int placeholderIndex) {
		// placeholderIndex selects an entry of placeholderIndices, and that entry gives the
		// column.
		return data.get(rowIndex)[placeholderIndices[placeholderIndex]];
	}

	/**
	 * Liefert die Anzahl der Datensätze mit leeren Mobilfunknummern
	 * @return Die Anzahl der Datensätze mit leeren Mobilfunknummern
	 */
	public int getEmptyNumberCount() {
		return emptyNumberCount;
	}	
	
	/**
	 * Liefert die Anzahl der Datensätze mit falchen Mobilfunknummern
	 * @return Die Anzahl der Datensätze mit falchen Mobilfunknummern
	 */
	public int getFalseNumberCount() {
		return falseNumberCount;
	}

	/**
	 * Ersetzt Platzhalter in der Nachricht durch Daten aus dem Datensatz.
	 * @param message
	 * @param rowIndex
	 * @return Die Nachricht mit ersetzten Platzhaltern
	 */
	public String replacePlaceholder(String message, int rowIndex) {
		// Wenn ungültige Zeile, keine Veraenderungen
		if (rowIndex >= data.size()) return message;
		
		String newMessage = message;
		for (int i = 0; i < placeholderIndices.length; i++) {
			// Each placeholder is replaced literally wherever it occurs, as %name% with the column
			// name. Without a header, AbstractTableModel supplies letters, so column 2 becomes
			// %C%. placeholderIndices must be set before this call.
			newMessage = newMessage.replace("%" + getColumnName(placeholderIndices[i]) + "%", getValueAt(rowIndex, placeholderIndices[i]).toString());
		}
		return newMessage;
	}
	
}
