/*
 * Static helpers that log MessageFormat patterns at a fixed log4j level; each public method
 * delegates to log, which formats only when the logger is enabled for that level.
 */
package de.bravania.client;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Log-Ausgaben mit MessageFormat-Platzhaltern ({0}, {1}, ...), nur formatiert, wenn der Level aktiv ist.
 */
public final class LoggerUtils {

	private LoggerUtils() {
	}

	private static void log(Logger logger, Level level, String pattern, Object... args) {
		// Skips formatting for disabled levels; e.g. the pattern "{0} of {1}" with the arguments 3
		// and 5 gives "3 of 5".
		if (logger.isEnabledFor(level))
			logger.log(level, MessageFormat.format(pattern, args));
	}

	public static void trace(Logger logger, String pattern, Object... args) {
		log(logger, Level.TRACE, pattern, args);
	}

	public static void debug(Logger logger, String pattern, Object... args) {
		log(logger, Level.DEBUG, pattern, args);
	}

	public static void warn(Logger logger, String pattern, Object... args) {
		log(logger, Level.WARN, pattern, args);
	}

	public static void error(Logger logger, String pattern, Object... args) {
		log(logger, Level.ERROR, pattern, args);
	}
}
