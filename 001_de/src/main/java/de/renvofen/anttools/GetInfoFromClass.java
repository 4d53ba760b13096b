/*
 * Command-line helper: with two arguments and the type "version", it loads the named class and
 * prints its public static VERSION field; other types print nothing. Failures end the process with
 * exit code 1 (wrong argument count or unknown class), 2 (no public VERSION field) or 3 (any other
 * error).
 */
package de.renvofen.anttools;

import de.renvofen.commons.Version;

import java.lang.reflect.Field;

@SuppressWarnings("javadoc")
public class GetInfoFromClass {

	public static void main(final String[] args) {
		if (args.length != 2) {
			System.err.println("Fehlender Informationstyp und/oder Fehlender Klassenname!");
			System.exit(1);
		}

		String infoType = args[0];
		String clazzName = args[1];

		if ("version".equals(infoType)) {
			Version version = GetVersionFromClass(clazzName);
			System.out.println(version.toString());

		}
	}

	public static Version GetVersionFromClass(final String clazz) {
		try {
			Class<?> entryPoint = GetInfoFromClass.class.getClassLoader().loadClass(clazz);

			Field version = entryPoint.getField("VERSION");

			// A null receiver works only for a static field; an instance field or a non-Version
			// value throws, ending in exit code 3.
			return (Version) version.get(null);
		}
		catch(ClassNotFoundException e) {
			System.err.println("Klasse " + clazz + " exisitert nicht!");
			e.printStackTrace();
			System.exit(1);
		}
		catch(NoSuchFieldException e) {
			System.err.println("Feld 'VERSION' exisitert nicht in der Klasse " + clazz + "!");
			e.printStackTrace();
			System.exit(2);
		}
		catch(Exception e) {
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
			System.exit(3);
		}

		// Each catch exits the JVM, so this return only satisfies the language.
		return null;
	}
}
