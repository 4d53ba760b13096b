/*
 * Pairs a column data type with an optional Java format pattern and an Excel format string, and
 * turns exported text values into typed Java values. The constructors store the settings and then
 * call init, which builds a java.text.Format for decimal and date columns only. getJavaValue then
 * parses with that Format, parses integers with Integer.parseInt and hands strings back unchanged.
 * The int constants let callers name a type by number, which getDataTypeFromInt translates to
 * DataType before the int constructor delegates.
 */
package de.bravania.client.dms.tools.dataexport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Definiert ein Format.
 * 
 * Dem Format wird ein Java-seitiges Datenformat sowie ein Excel-seitiges Datenformat zugehörig gesehen.
 */
public class ExportDataFormat {

    /**
     * Numeric codes for the int constructor; codes 1 to 4 map to a DataType, while
     * DATATYPE_UNDEFINED (0) has no case and is rejected.
     */
    public static final int DATATYPE_UNDEFINED = 0;
    public static final int DATATYPE_STRING = 1;
    public static final int DATATYPE_INTEGER = 2;
    public static final int DATATYPE_DECIMAL = 3;
    public static final int DATATYPE_DATE = 4;

    /**
     * Any code outside 1..4, including 0, falls through the switch to the exception, e.g. 7 gives
     * "Unbekannter Datentyp (7)".
     */
    private static DataType getDataTypeFromInt(int dataType) throws ExportException {

        switch (dataType) {
        case DATATYPE_STRING:
            return DataType.string;
        case DATATYPE_INTEGER:
            return DataType.integer;
        case DATATYPE_DECIMAL:
            return DataType.decimal;
        case DATATYPE_DATE:
            return DataType.date;
        }

        throw new ExportException("Unbekannter Datentyp (" + dataType + ")");
    }

    /** Standard Datenformat */
    public final static ExportDataFormat Default = new ExportDataFormat(DataType.string, null, null);

    private DataType dataType;
    private String javaFormat;
    private String excelFormat;
    /**
     * Built by init for decimal and date columns; stays null for string and integer columns.
     */
    private Format format;

    public ExportDataFormat(DataType type, String javaFormat, String excelFormat) {

        // Null and empty input both end up as "", so right after construction getExcelFormat never
        // returns null.
        if (excelFormat == null || "".equals(excelFormat)) {
            excelFormat = "";
        }

        this.dataType = type;
        this.javaFormat = javaFormat;
        this.excelFormat = excelFormat;
        // init must run after the fields are set because it reads dataType and javaFormat.
        init();
    }

    public ExportDataFormat(int dataType, String javaFormat, String excelFormat) throws ExportException {

        this(getDataTypeFromInt(dataType), javaFormat, excelFormat);
    }

    private void init() {

        // A null type throws NullPointerException here, since switching on a null enum fails.
        switch (this.dataType) {
        case decimal:

            if (this.javaFormat != null) {
                this.format = new DecimalFormat(this.javaFormat);
            } else {
                // Without a pattern, the default locale's number or date format is used.
                this.format = NumberFormat.getNumberInstance();
            }
            break;

        case date:

            if (this.javaFormat != null) {
                this.format = new SimpleDateFormat(this.javaFormat);
            } else {
                this.format = DateFormat.getDateInstance();
            }
            break;
        }
    }

    /**
     * @return the dataType
     */
    public DataType getDataType() {

        return this.dataType;
    }

    /**
     * @return the excelFormat
     */
    public String getExcelFormat() {

        return this.excelFormat;
    }

    /**
     * @param excelFormat the excelFormat to set
     */
    public void setExcelFormat(String excelFormat) {

        this.excelFormat = excelFormat;
    }

    /**
     * @return the javaFormat
     */
    public String getJavaFormat() {

        return this.javaFormat;
    }

    /**
     * @param javaFormat the javaFormat to set
     */
    public void setJavaFormat(String javaFormat) {

        this.javaFormat = javaFormat;
    }

    /**
     * Wandelt den Wert in den zum Datentyp passenden Java-Wert um.
     * 
     * @param value der umzuwandelnde Wert
     * @return der umgewandelte Wert oder null
     * @throws ParseException wenn der Wert nicht geparst werden kann
     */
    public Object getJavaValue(String value) throws ParseException {

        if (value == null) {
            return null;
        }

        // Kein Datenformat zugehörig? Nur Ganzzahlen werden konvertiert
        if (this.format == null) {
            if (this.dataType == DataType.integer) {
                // Throws NumberFormatException rather than ParseException on text such as "12a" or
                // " 12", because nothing is trimmed here.
                return Integer.parseInt(value);
            }

            return value;
        }

        if (this.dataType == DataType.integer) {
            return Integer.parseInt(value);
        }

        if (this.dataType == DataType.string) {
            return value;
        }

        if (this.dataType == DataType.decimal) {
            // Trims the text and removes every plus sign, so "+1234 " becomes "1234";
            // DecimalFormat would otherwise stop at the leading "+" and fail.
            value = value.trim().replace("+", "");
        }

        // Returns a Number for decimal and a Date for date columns; parsing stops at the first
        // unusable character, so "12abc" yields 12, and ParseException is thrown only when nothing
        // at the start can be parsed.
        return this.format.parseObject(value);

    }

    @Override
    public String toString() {

        return MessageFormat.format("ExportDataFormat[dataType:{0}, javaFormat:{1}, excelFormat:{2}]",
                this.dataType, this.javaFormat, this.excelFormat);
    }
}
