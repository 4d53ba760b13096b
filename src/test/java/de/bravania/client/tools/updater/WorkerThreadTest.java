/*
 * Runs WorkerThread.run on the test thread against an UpdateProtocolServer. The server serves a
 * temporary directory holding one client archive and checks logins with a callback.
 * UpdateStateModel joins the UI proxy, the ServerconnectionImpl and the user, and reports state
 * changes to its listeners. The UI proxy records each call to a method whose name ends in Step,
 * together with its first argument. A successful run goes from Processing to Finished and moves
 * the archive into the installed subdirectory at full size.
 */
package de.bravania.client.tools.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.tools.updater.state.UpdateStateListener.UpdateProcessState;
import de.bravania.client.tools.updater.state.UpdateStateModel;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.stubs.server.UpdateProtocolServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The updater's states against the stand-in's update protocol: a client update is found and installed. */
public class WorkerThreadTest {

	@Test
	public void installsAvailableClientUpdateAndFinishes() throws Exception {
		File dir = Files.createTempDirectory("updates").toFile();
		Files.write(new File(dir, "client-5.0.zip").toPath(), new byte[100000]);
		// The login callback returns TRUE for the one accepted combination of short name, company
		// and password, and null for every other.
		UpdateProtocolServer server = new UpdateProtocolServer(dir, InetAddress.getLoopbackAddress(), 0,
				(kuerzel, firma, password) -> "MM".equals(kuerzel) && "1".equals(firma) && "GEHEIM".equals(password) ? Boolean.TRUE : null);
		// No pause between protocol steps, so the run does not wait on the server.
		server.setStepDelayMillis(0);
		server.start();
		try {
			List<String> calls = new ArrayList<>();
			UIUpdater ui = (UIUpdater) Proxy.newProxyInstance(UIUpdater.class.getClassLoader(), new Class<?>[] { UIUpdater.class },
					(p, m, a) -> {
						// Calls without arguments are skipped, so only step calls that name an
						// UpdateStep are recorded.
						if (m.getName().endsWith("Step") && a != null) calls.add(m.getName() + " " + a[0]);
						return null;
					});
			ServerConnection con = new ServerconnectionImpl("127.0.0.1", server.getPort(), ui);
			UpdateStateModel model = new UpdateStateModel(ui, con, new KFZUser("MM", "geheim", 1));
			List<UpdateProcessState> states = new ArrayList<>();
			model.addUpdateStateListener(states::add);

			// run is called directly, not through start, so all listener and UI calls are done
			// when it returns.
			new WorkerThread(model).run();

			assertEquals(List.of(UpdateProcessState.Processing, UpdateProcessState.Finished), states);
			assertTrue(calls.contains("enableStep " + UpdateStep.Step07_DownloadClient));
			assertTrue(calls.contains("startStep " + UpdateStep.Step07_DownloadClient));
			// The archive is moved, not copied: it is gone from the directory and present under
			// installed with all 100000 bytes.
			assertFalse(new File(dir, "client-5.0.zip").exists());
			assertEquals(100000, new File(dir, "installed/client-5.0.zip").length());
		} finally {
			server.stop();
		}
	}
}
