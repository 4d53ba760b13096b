package com.iscobol.invoke;

import de.bravania.stubs.cobol.DMSDummy;

import java.util.Arrays;

/**
 * Stand-in for the isCOBOL runtime launcher {@code com.iscobol.invoke.Isrun}: takes
 * {@code [-d] -c <config> P<NAME> ARGS} and runs the program through {@link DMSDummy}.
 */
public class Isrun {

	public static void main(String[] args) {
		int i = 0;
		while (i < args.length && args[i].startsWith("-")) {
			// -c hat die Konfigurationsdatei als Wert, -d (Debugger) keinen
			i += "-c".equals(args[i]) ? 2 : 1;
		}
		if (i >= args.length) {
			System.err.println("Aufruf: Isrun [-d] -c <konfiguration> <programm> [argumente...]");
			System.exit(2);
		}
		DMSDummy.run(args[i], Arrays.copyOfRange(args, i + 1, args.length));
	}
}
