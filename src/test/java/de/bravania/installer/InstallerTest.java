/*
 * Runs the installer's main class in a separate JVM with chosen arguments and extra environment
 * variables, then checks its exit code and console output. The tests cover the help text, an
 * unknown option, a silent install that starts a stubbed client, and a silent install that is
 * refused while a SingleInstance lock stands for a running client.
 */
package de.bravania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bravania.share.SingleInstance;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {

	private static class Result {
		int exitCode;
		String out;
		String err;
	}

	private static Result run(String... args) throws Exception {
		// An empty map leaves the child with the test's own environment, unchanged.
		return run(new HashMap<String, String>(), args);
	}

	private static Result run(Map<String, String> env, String... args) throws Exception {
		// Uses the same java executable and class path as the test JVM, so the child finds
		// Installer and its libraries.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Installer.class.getName()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(cmd);
		// The entries are added on top of the inherited environment, and a key already present,
		// such as PATH, is replaced.
		builder.environment().putAll(env);
		Process p = builder.start();
		Result r = new Result();
		// Standard output is read to its end before standard error, and waitFor is called only
		// after both streams have reached end of stream.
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
		// Decodes with the platform's default charset.
		return out.toString();
	}

	@Test
	public void helpPrintsOptionsAndWrongOptionIsRefused() throws Exception {
		Result help = run("--help");
		// The error output is the assertion message, so a failure shows what the installer
		// printed.
		assertEquals(help.err, 0, help.exitCode);
		assertTrue(help.out, help.out.contains("usage: DMSClientInstaller.jar"));
		for (String option : new String[] {"--destinationPath <pfad>", "--dmsPath <pfad>", "--waitForLock",
				"--silentInstall", "--ommitCreateShortcut", "--installOnly", "--startClient", "-h,--help"})
			assertTrue(option + " fehlt in\n" + help.out, help.out.contains(option));

		Result wrong = run("--gibtsNicht");
		assertEquals(Installer.EXIT_PARAMS, wrong.exitCode);
		assertTrue(wrong.err, wrong.err.contains("gibtsNicht"));
		assertTrue(wrong.out, wrong.out.contains("usage: DMSClientInstaller.jar"));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Silent installation with --startClient: the client (here java.exe writing a GC log) starts before the exit. */
	@Test(timeout = 30000)
	public void silentInstallStartsTheClient() throws Exception {
		File app = tmp.newFolder("app");
		try (DataOutputStream version = new DataOutputStream(new FileOutputStream(new File(app, "version.dat")))) {
			version.writeInt(1);
		}
		new File(app, "DMSClient.jar").createNewFile();
		File gcLog = new File(app, "gc.log");
		Map<String, String> env = new HashMap<String, String>();
		// stubs/bin goes in front of the inherited PATH, so its programs are found before any
		// installed ones.
		env.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// The arguments after -- are passed on to the started client, and the GC log file they
		// name is what the test waits for.
		Result r = run(env, "--destinationPath", app.getPath(), "--silentInstall", "--installOnly", "--startClient", "--",
				"-Xlog:gc:file=" + gcLog.getPath(), "-version");
		assertEquals(r.err, Installer.EXIT_NORMAL, r.exitCode);
		// The log may appear only after the installer has exited, so it is polled; the 30-second
		// timeout ends the test if it never appears.
		while (!gcLog.exists())
			Thread.sleep(100);
	}

	/** A silent installation into the profile path while the client runs is refused with an exit code. */
	@Test
	public void silentInstallWhileTheClientRunsFails() throws Exception {
		File base = new File(tmp.getRoot(), "Renvofen/BRAVANIA Client");
		// Holding this lock for the profile path stands for the running client until the try block
		// ends.
		try (ServerSocket client = new SingleInstance(base).createLock()) {
			Map<String, String> env = new HashMap<String, String>();
			// APPDATA points at the temporary folder, so the installer's profile path falls under
			// the same base the lock was taken for.
			env.put("APPDATA", tmp.getRoot().getPath());
			Result r = run(env, "--destinationPath", new File(base, "app").getPath(), "--silentInstall",
					"--ommitCreateShortcut");
			assertEquals(Installer.EXIT_GENERAL, r.exitCode);
		}
	}
}
