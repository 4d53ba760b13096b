/*
 * Controls a single shared Internet Explorer automation object through JACOB. getInstance creates
 * it lazily under globalLock, and disconnect clears it under the same lock, so the next
 * getInstance builds a fresh component. Simple reads such as isBusy, getReadyState and getTitle go
 * straight to the component. getDocument hands back the page DOM as a dynamic proxy whose calls
 * wrap forwards to the underlying dispatch object. navigateTo blocks its caller, polling every 100
 * ms until the browser is idle and the page is complete.
 */
package de.bravania.client.nativetools.windows.ie;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.renvofen.jna.User32;
import de.bravania.client.nativetools.windows.AbstractComObject;

import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * Steuert den Internet Explorer über COM ("InternetExplorer.Application"); nur unter Windows verfügbar.
 */
public class InternetExplorer extends AbstractComObject {
	private static Logger logger = Logger.getLogger(InternetExplorer.class);
	/**
	 * Shared by all callers; null until the first getInstance and null again after disconnect.
	 */
	private static InternetExplorer instance = null;
	private static Object globalLock = new Object();

	public static InternetExplorer getInstance() {
		synchronized (globalLock) {
			if (instance == null) {
				try {
					// A LinkageError, such as a JACOB native library that cannot be loaded,
					// becomes a ComFailException, so callers only have to deal with COM failures.
					instance = new InternetExplorer(new ActiveXComponent("InternetExplorer.Application"));
				} catch (LinkageError e) {
					throw new ComFailException("Der Internet Explorer ist auf diesem System nicht verfügbar: " + e.getLocalizedMessage());
				}
			}
			return instance;
		}
	}

	private ActiveXComponent ie;

	private InternetExplorer(ActiveXComponent ie) {
		super(ie.getObject());
		this.ie = ie;
	}

	@Override
	public boolean isInstanceValid() {
		// Turns false once disconnect has released the component and nulled this reference.
		return ie != null;
	}

	/**
	 * Öffnet die Adresse und wartet, bis die Seite geladen ist
	 */
	public void navigateTo(String url) {
		Dispatch.call(thisDispatch, "Navigate", url);
		// Checks both flags because a page can be idle without having reached COMPLETE. An
		// interrupt returns at once, so the page may still be loading.
		while (isBusy() || getReadyState() != ReadyState.COMPLETE) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public boolean isBusy() {
		return ie.getProperty("Busy").getBoolean();
	}

	public ReadyState getReadyState() {
		// Maps the numeric state by ordinal, so 4 gives COMPLETE; a value outside 0..4 throws
		// ArrayIndexOutOfBoundsException.
		return ReadyState.values()[ie.getProperty("ReadyState").getInt()];
	}

	public String getTitle() {
		return ie.getProperty("LocationName").getString();
	}

	/**
	 * Liefert das DOM der geladenen Seite; die Aufrufe werden an das COM-DOM des Browsers weitergereicht
	 */
	public Document getDocument() {
		return (Document) wrap(ie.getProperty("Document").toDispatch());
	}

	/**
	 * Every proxy implements all five DOM interfaces, and each call is forwarded to the same
	 * dispatch object, which also lets nested results be cast to any of these types.
	 */
	private static Object wrap(Dispatch dispatch) {
		return Proxy.newProxyInstance(InternetExplorer.class.getClassLoader(),
				new Class<?>[] { Document.class, NodeList.class, HTMLCollection.class, HTMLFormElement.class, HTMLInputElement.class },
				(proxy, method, args) -> {
					String name = method.getName();
					Variant result;
					// A getter without arguments becomes a COM property read: "get" is dropped and
					// the next letter is lowercased, so getTitle() reads "title". A one-argument
					// setter becomes a write, so setValue(x) writes "value". Every other call,
					// including a getter with arguments, is invoked as a COM method under its own
					// name.
					if (name.startsWith("get") && (args == null || args.length == 0)) {
						result = Dispatch.get(dispatch, Character.toLowerCase(name.charAt(3)) + name.substring(4));
					} else if (name.startsWith("set") && args != null && args.length == 1) {
						Dispatch.put(dispatch, Character.toLowerCase(name.charAt(3)) + name.substring(4), args[0]);
						return null;
					} else {
						result = Dispatch.callN(dispatch, name, args == null ? new Object[0] : args);
					}
					// Converts the result by the Java return type: int, boolean and String are
					// unwrapped. Any other type is wrapped again as a proxy, so a NodeList or a
					// form element keeps forwarding to COM.
					Class<?> type = method.getReturnType();
					if (type == void.class || result == null || result.isNull()) {
						return null;
					} else if (type == int.class) {
						return result.getInt();
					} else if (type == boolean.class) {
						return result.getBoolean();
					} else if (type == String.class) {
						return result.getString();
					}
					return wrap(result.toDispatch());
				});
	}

	public void setVisible(boolean visible) {
		ie.setProperty("Visible", new Variant(visible));
	}

	public void bringToFront() {
		// The window handle arrives as an int property and is turned into a native pointer for the
		// Win32 call.
		WinDef.HWND hwnd = new WinDef.HWND(new Pointer(ie.getProperty("HWND").getInt()));
		if (!User32.INSTANCE.SetForegroundWindow(hwnd).booleanValue()) {
			logger.warn("Konnte den Internet Explorer nicht in den Vordergrund holen");
		}
	}

	/**
	 * Gibt die Verbindung zum Browser frei; der Browser bleibt geöffnet
	 */
	public void disconnect() {
		synchronized (globalLock) {
			// Runs under globalLock so getInstance cannot hand out this instance while it is being
			// released.
			ie.safeRelease();
			ie = null;
			instance = null;
		}
	}
}
