/*
 * Holds the server service ID constants, each equal to its own name, and a map from ID to display
 * name. The map is filled once in the static initializer.
 */
package de.bravania.shared.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * IDs der Server-Services (Schnittstellen) und ihre Bezeichnungen
 */
public class GlobalServiceIDs {

	public static final String I100 = "I100";
	public static final String I101 = "I101";
	public static final String M006 = "M006";
	public static final String M012 = "M012";
	public static final String M015 = "M015";
	public static final String M017 = "M017";
	public static final String M044 = "M044";
	public static final String M101 = "M101";
	public static final String M103 = "M103";
	public static final String M104 = "M104";
	public static final String M105 = "M105";

	/**
	 * Read-only view: put or remove throws UnsupportedOperationException, so new IDs must be added
	 * in the static block. Looking up an unknown ID returns null.
	 */
	public static final Map<String, String> ServiceIDToNameMap;

	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put(I100, "Hello World");
		map.put(I101, "Zeitmechanik");
		map.put(M006, "PSA");
		map.put(M012, "Ford");
		map.put(M015, "Hyundai");
		map.put(M017, "Jaguar/Land Rover");
		map.put(M044, "Toyota");
		map.put(M101, "Birne");
		map.put(M103, "Snapon");
		map.put(M104, "DAT");
		map.put(M105, "Triumph Adler");
		ServiceIDToNameMap = Collections.unmodifiableMap(map);
	}

}
