/*
 * Starts a JDK HttpServer on the loopback address whose /campaigns context always answers 503, and
 * points TopixClient at it through URL_PROPERTY. checkClaimsForVin with DISPLAY_ERRORS must both
 * throw WebException and open the error dialog, which the test waits for and disposes. The finally
 * block stops the server and clears the property even when an assertion fails.
 */
package de.bravania.client.dms.tools.jlr.topix;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.Dialog;
import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** JAGUARVINCHECK / LANDROVERVINCHECK: an HTTP error status of Topix is shown like any other error when asked for. */
public class TopixClientTest {

	@Test(timeout = 20000)
	public void anErrorStatusIsShownAndThrown() throws Exception {
		HttpServer topix = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		topix.createContext("/campaigns", exchange -> {
			// A response length of -1 sends the status with no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		topix.start();
		// The server was bound to port 0, so the real port is read from getAddress after binding.
		System.setProperty(TopixClient.URL_PROPERTY, "http://127.0.0.1:" + topix.getAddress().getPort());
		try {
			new TopixClient(null, null, true).checkClaimsForVin("SAJAA01A0AB123456", "4711", TopixClient.DISPLAY_ERRORS);
			fail("kein Fehler");
		} catch (WebException e) {
			Window shown;
			while ((shown = Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && w instanceof Dialog
					&& "Jaguar Serviceaktionen".equals(((Dialog) w).getTitle())).findFirst().orElse(null)) == null)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(shown::dispose);
		} finally {
			topix.stop(0);
			System.clearProperty(TopixClient.URL_PROPERTY);
		}
	}
}
