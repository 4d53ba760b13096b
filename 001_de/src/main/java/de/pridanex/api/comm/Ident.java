/*
 * Fixed 32-byte identification record exchanged during connection setup, written by serialize and
 * read by parseIdent in ByteBuffer's big-endian order. Only the first 11 bytes carry data: 2 for
 * the version, 1 for the type and 8 for the timestamp. The remaining bytes are zero.
 */
package de.pridanex.api.comm;

import java.nio.ByteBuffer;

/**
 * Identifikations-Datensatz (32 Byte) des Verbindungsaufbaus: Protokollversion (short), Typ (byte), Zeitstempel (long),
 * Rest mit 0 aufgefüllt. Typ 1 = Server, 2 = Client, -1 = Bestätigung (Echo des Gegenstellen-Idents).
 */
public class Ident {

	public static final int LENGTH = 32;

	private short protokollVersion;
	private byte type;
	private long timestamp;

	public short getProtokollVersion() {
		return protokollVersion;
	}

	public void setProtokollVersion(short protokollVersion) {
		this.protokollVersion = protokollVersion;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] serialize() {
		ByteBuffer buf = ByteBuffer.allocate(LENGTH);
		buf.putShort(protokollVersion);
		buf.put(type);
		buf.putLong(timestamp);
		// The backing array is always LENGTH bytes, and ByteBuffer.allocate leaves every byte
		// after offset 11 at zero.
		return buf.array();
	}

	public static Ident parseIdent(byte[] data) {
		// Longer arrays are accepted, and bytes past the first 11 are ignored; null or shorter
		// input throws IllegalArgumentException.
		if (data == null || data.length < LENGTH) {
			throw new IllegalArgumentException("Ident benötigt " + LENGTH + " Bytes");
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		Ident ident = new Ident();
		ident.setProtokollVersion(buf.getShort());
		ident.setType(buf.get());
		ident.setTimestamp(buf.getLong());
		return ident;
	}

	@Override
	public String toString() {
		return "Ident[version=" + protokollVersion + ", type=" + type + ", timestamp=" + timestamp + "]";
	}
}
