/*
 * Starts Installer in a separate headless JVM, built from the current java.home and class path,
 * and checks its exit code and both output streams. --help must exit with 0 and list every option.
 * An unknown option must exit with Installer.EXIT_PARAMS, name the option on stderr and still
 * print the usage.
 */
package de.bravania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InstallerTest {

	private static class Result {
		int exitCode;
		String out;
		String err;
	}

	private static Result run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), Installer.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		Result r = new Result();
		// stdout is read to its end first, then stderr; the exit code is taken only after both are
		// drained.
		r.out = read(p.getInputStream());
		r.err = read(p.getErrorStream());
		r.exitCode = p.waitFor();
		return r;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1)
			out.write(buf, 0, len);
		// Bytes are decoded with the platform default charset.
		return out.toString();
	}

	@Test
	public void helpPrintsOptionsAndWrongOptionIsRefused() throws Exception {
		Result help = run("--help");
		// The first argument is the failure message, so stderr is shown when the exit code is not
		// 0.
		assertEquals(help.err, 0, help.exitCode);
		assertTrue(help.out, help.out.contains("usage: DMSClientInstaller.jar"));
		for (String option : new String[] {"--destinationPath <pfad>", "--dmsPath <pfad>", "--waitForLock",
				"--silentInstall", "--ommitCreateShortcut", "--installOnly", "--startClient", "-h,--help"})
			assertTrue(option + " fehlt in\n" + help.out, help.out.contains(option));

		Result wrong = run("--gibtsNicht");
		assertEquals(Installer.EXIT_PARAMS, wrong.exitCode);
		// The refused option appears on stderr without its leading dashes checked, so any message
		// naming it passes.
		assertTrue(wrong.err, wrong.err.contains("gibtsNicht"));
		assertTrue(wrong.out, wrong.out.contains("usage: DMSClientInstaller.jar"));
	}
}
