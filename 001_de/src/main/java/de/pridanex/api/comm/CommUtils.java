/*
 * Static helpers for the communication layer: a formatted hex dump of byte arrays, and a setter
 * that fills a protobuf message field chosen by its field number through the message descriptor.
 */
package de.pridanex.api.comm;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

/**
 * Hilfsfunktionen der Kommunikationsschicht.
 */
public class CommUtils {

	private CommUtils() {
	}

	public static String Hexdump(byte[] data) {
		return Hexdump(data, 16);
	}

	/**
	 * Hexdump mit <code>bytesPerLine</code> Bytes je Zeile (Offset, Hex, ASCII).
	 */
	public static String Hexdump(byte[] data, int bytesPerLine) {
		if (data == null) return "null";
		if (bytesPerLine <= 0) bytesPerLine = 16;
		StringBuilder sb = new StringBuilder();
		// Each output line covers bytesPerLine bytes: a four-digit hex offset, the hex bytes, then
		// the printable ASCII characters with dots for the rest. For 20 bytes at 16 per line, the
		// second line starts "0010: ", shows 4 bytes and pads the 12 missing ones with three
		// spaces each, which keeps the ASCII column aligned. An empty array yields "".
		for (int line = 0; line < data.length; line += bytesPerLine) {
			if (line > 0) sb.append('\n');
			sb.append(String.format("%04X: ", line));
			StringBuilder ascii = new StringBuilder();
			for (int i = line; i < line + bytesPerLine; i++) {
				if (i < data.length) {
					sb.append(String.format("%02X ", data[i] & 0xFF));
					char c = (char) (data[i] & 0xFF);
					ascii.append(c >= 0x20 && c < 0x7F ? c : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(ascii);
		}
		return sb.toString();
	}

	/**
	 * Setzt das Feld mit der angegebenen Feldnummer; <code>null</code> lässt das Feld ungesetzt.
	 */
	public static void setProtoField(Message.Builder builder, int fieldNumber, Object value) {
		if (value == null) return;
		// An unknown field number is rejected with IllegalArgumentException rather than silently
		// ignored.
		FieldDescriptor field = builder.getDescriptorForType().findFieldByNumber(fieldNumber);
		if (field == null) {
			throw new IllegalArgumentException("Unbekanntes Feld " + fieldNumber + " in " + builder.getDescriptorForType().getFullName());
		}
		builder.setField(field, value);
	}
}
