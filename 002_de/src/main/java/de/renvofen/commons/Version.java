/*
 * Parses, compares and prints version numbers. parseString sets a missing minor, patch or build to
 * 0 and keeps the optional qualifier as text. Only the build can change afterwards, through
 * setBuild.
 */
package de.renvofen.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Programmversion <code>major.minor.patch[-qualifier][.build]</code>, z.B. <code>2.0.0</code> oder
 * <code>2.0.0.1234</code>. Die Build-Nummer wird beim Start aus der version.dat gesetzt.
 */
public class Version implements Comparable<Version> {

	/**
	 * The groups are major, minor, patch, qualifier and build; "1.2.3-beta.45" gives 1, 2, 3, beta
	 * and 45, and "16.0" gives 16, 0, 0, null and 0.
	 */
	private static final Pattern PATTERN =
			Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([^.\\s]+))?(?:\\.(\\d+))?");

	private final int major;
	private final int minor;
	private final int patch;
	private final String qualifier;
	private int build;

	public Version(int major, int minor, int patch, String qualifier, int build) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.qualifier = qualifier;
		this.build = build;
	}

	/**
	 * @param s z.B. "2.0.0", "16.0", "1.2.3-beta.45"
	 * @throws FormatException wenn der Text keine Version ist
	 */
	public static Version parseString(String s) throws FormatException {
		if (s == null)
			throw new FormatException("Es wurde keine Version angegeben");
		Matcher m = PATTERN.matcher(s.trim());
		if (!m.matches())
			throw new FormatException("'" + s + "' ist keine gültige Version");
		// A digit run too large for an int throws NumberFormatException from parseInt, not
		// FormatException.
		return new Version(Integer.parseInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)), m.group(4),
				toInt(m.group(5)));
	}

	private static int toInt(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public String getQualifier() {
		return qualifier;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	@Override
	public int compareTo(Version o) {
		int c = Integer.compare(major, o.major);
		if (c == 0)
			c = Integer.compare(minor, o.minor);
		if (c == 0)
			c = Integer.compare(patch, o.patch);
		if (c == 0)
			c = Integer.compare(build, o.build);
		return c;
	}

	@Override
	public String toString() {
		// A zero build is left out, so "16.0" prints back as 16.0.0.
		return major + "." + minor + "." + patch + (qualifier != null ? "-" + qualifier : "")
				+ (build != 0 ? "." + build : "");
	}
}
