/*
 * Drives one shared Word application over COM. getInstance creates the singleton lazily under
 * globalLock, and the Application, Options, Documents and active-window dispatches are fetched on
 * first use and cached. A caller opens a document with addDocument, may attach an Excel data
 * source with mailMerge and print it through mailMergePrintAndWait, or edits text through
 * findAndReplace and placeCursor. The constructor starts an EventThread that listens for
 * Word.Application events; a Quit event runs doQuit, which restores any saved default file path
 * and clears the singleton, after which the inherited invoke and getProperty wrappers throw
 * ComException.
 */
package de.bravania.client.nativetools.windows.office;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.renvofen.commons.Version;
import de.renvofen.jna.User32;
import de.bravania.client.nativetools.windows.AbstractComObject;
import de.bravania.client.nativetools.windows.ComException;

import java.io.File;

import org.apache.log4j.Logger;

public class Word extends AbstractComObject {
	private static Logger logger = Logger.getLogger(Word.class);
	/**
	 * Null until the first getInstance and again after doQuit, so the next getInstance starts a
	 * fresh Word object.
	 */
	private static Word instance = null;
	private static Object globalLock = new Object();
	
	public static Word getInstance() {
		synchronized(globalLock) {
			if (instance == null) {
				ActiveXComponent word = new ActiveXComponent("Word.Application");
				instance = new Word(word);
			}
			return instance;
		}
	}
	
	private ActiveXComponent word = null;
	private Dispatch application;
	private Dispatch options;
	private Dispatch documents;
	private Dispatch document;
	private Dispatch mailMerge;
	private Dispatch activeWindow;
	/**
	 * Holds the DefaultFilePath value read before the first setDocumentsPath; non-null means
	 * doQuit still has to restore it.
	 */
	private String originalSaveAsPath = null;
	/**
	 * Mirrors the last value sent to Word and starts as false, so setVisible(false) on a new
	 * instance sends nothing.
	 */
	private boolean visible = false;
	private Version version;

	/**
	 * If reading the version fails, the fallback 0.0.0 keeps bringToFront returning false, because
	 * it requires a major version of at least 15.
	 */
	private Word(ActiveXComponent word) {
		super(word.getObject());
		this.word = word;
		try {
			this.version = Version.parseString(getVersionString());
		} catch (Exception e) {
			logger.error("Konnte die Word-Version nicht ermitteln", e);
			this.version = new Version(0, 0, 0, null, 0);
		}
		new EventThread().start();
	}
	
	private Dispatch getApplication() {
		if (application == null) {
			application = word.getProperty("Application").toDispatch();
		}
		return application;
	}
	
	private Dispatch getOptions() {
		if (options == null) {
			options = Dispatch.get(getApplication(), "Options").toDispatch();
		}
		return options;
	}

	private Dispatch getDocuments() {
		if (documents == null) {
			documents = Dispatch.get(getApplication(), "Documents").toDispatch();
		}
		return documents;
	}
	
	/**
	 * Needs a document from addDocument; the cached window stays in use until addDocument resets
	 * it.
	 */
	private Dispatch getActiveWindow(){
		if(activeWindow == null) {
			if (document == null) {
				throw new ComException("Um ein Window zu beziehen muss ein Document existieren. Dies wurde offensichtlich noch nicht hinzugefügt");
			}
			activeWindow = invoke(document, "ActiveWindow", Dispatch.Get, new Object[0]).toDispatch();
		}
		return activeWindow;
	}
	
	private void registerForEvents(Object eventReceiver) {
		new DispatchEvents(thisDispatch, eventReceiver, "Word.Application");
	}
	
	/**
	 * The restore runs before instance is cleared because invoke rejects calls once
	 * isInstanceValid sees a null instance; a second call returns early and does nothing.
	 */
	public void doQuit() {
		synchronized(globalLock) {
			if (instance == null)
				return;
			if (originalSaveAsPath != null) {
				logger.trace("Wiederherstellung des orignalen Dokumentenpfads: " + originalSaveAsPath);
				// The leading 0 is the DefaultFilePath argument that selects the documents path
				// (wdDocumentsPath) in Word's object model.
				invoke(getOptions(), "DefaultFilePath", Dispatch.Put, new Object[] { 0, originalSaveAsPath });
				originalSaveAsPath = null;
			}
			instance = null;
		}
	}
	
	public void setDocumentsPath(String path) {
		// Only the first call saves the original, so after several calls doQuit still restores the
		// path from before any change.
		if (originalSaveAsPath == null) {
			originalSaveAsPath = invoke(getOptions(), "DefaultFilePath", Dispatch.Get, new Object[] { 0 }).toString();
			logger.trace("Originaler Dokumentenpfad wird gesichert: " + originalSaveAsPath);
		}
		logger.trace("Setze den Dokumentenpfad auf " + path);
		invoke(getOptions(), "DefaultFilePath", Dispatch.Put, new Object[] { 0, path });
	}

	/**
	 * setPropertyInDispatch re-reads ActivePrinter every 250 ms for up to 10 s until it matches; a
	 * mismatch or interruption is only logged here.
	 */
	public void setAutoPrinter(String autoprintPrinter) {
		try {
			setPropertyInDispatch(getApplication(), "ActivePrinter", autoprintPrinter);
		} catch (RuntimeException e) {
			logger.error("Fehler beim Setzen von ActivePrinter", e);
		} catch (InterruptedException e) {
			logger.error("Fehler beim Setzen von ActivePrinter", e);
		}
	}
	
	/**
	 * Sends the prepared merge to the printer (Destination 1), runs it, then polls
	 * BackgroundPrintingStatus every 250 ms and returns only once the count of pending jobs
	 * reaches 0.
	 */
	public void mailMergePrintAndWait() throws InterruptedException, ComException {
		if (mailMerge == null) {
			throw new ComException("Es wurde kein Seriendruck gestartet");
		}
		
		Dispatch.put(mailMerge, "Destination", 1); // 1 bedeutet wdSendToPrinter
		Dispatch.invoke(mailMerge, "Execute", Dispatch.Method, new Object[0], new int[1]);

		Variant printJobs = Dispatch.get(application, "BackgroundPrintingStatus");
		while (printJobs.getInt() > 0) {
			Thread.sleep(250l);
			printJobs = Dispatch.get(application, "BackgroundPrintingStatus");
		}
	}

	/**
	 * Does nothing if no document was added; save becomes Close's SaveChanges argument.
	 */
	public void closeDocument(boolean save) {
		if (document == null) return;
		Variant f = new Variant(save);
		Dispatch.call(document, "Close", new Object[] { f });			
	}
	
	public String getVersionString() {
		return word.getProperty("Version").toString();
	}
	
	public Version getVersion() {
		return version;
	}

	/* Implementationen von generischen Methoden
	  ********************************************************************************************/

	@Override
	public boolean isInstanceValid() {
		synchronized(globalLock) {
			return instance != null;
		}
	}

	/* ********************************************************************************************
	 * Konkrete Interessante Methoden
	 */
	
	public void addDocument(String document) {
		// With a name, Add receives it as Template followed by NewTemplate false and two nulls;
		// with null it receives no arguments and Word creates a blank document.
		Object[] AddParams = null;
		if (document != null) {
			AddParams = new Object[] {
					document,
					false,
					null,
					null };
		} else {
			AddParams = new Object[]{};
		}
		
		logger.trace("Aufruf von 'Add' auf dem Documents-Objekt. Hiermit wird das Dokument eingeladen...");
		this.document = invoke(getDocuments(), "Add", Dispatch.Method, AddParams).toDispatch();
		// Clearing the cached window makes getActiveWindow fetch the window of the newly added
		// document.
		this.activeWindow = null;
	}

	public void mailMerge(File xlsFile) {
		if (document == null) {
			throw new ComFailException("Vor einem MailMerge muss mit addDocument ein Dokument geöffnet werden");
		}
		
		mailMerge = Dispatch.invoke(document, "MailMerge", Dispatch.Get, new Object[]{}, new int[1]).toDispatch();
		
		// The SQL statement selects every row of the worksheet named Tabelle1; the file is opened
		// read-only.
		Object[] OpenDataSourceParams = new Object[] {
				xlsFile.getAbsolutePath(),	// Name
				6,							// Format
				false,						// ConfirmConversions
				true,						// ReadOnly
				true,						// LinkToSource
				false,						// AddToRecentFiles
				"",							// PasswordDocument
				"",							// PasswordTemplate
				true,						// Revert
				"",							// WritePasswordDocument
				"",							// WritePasswordTemplate
				"",							// Connection
				"SELECT * FROM `Tabelle1$`"	// SQLStatement
		};
		Dispatch.invoke(mailMerge, "OpenDataSource", Dispatch.Method, OpenDataSourceParams, new int[1]);
	}

	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			word.setProperty("Visible", new Variant(visible));
			this.visible = visible;
		}
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Runs Find.Execute on the current Selection: case-insensitive, whole words only, searching
	 * forward with Wrap 1, and mode 2 replaces every match rather than just the first.
	 */
	public void findAndReplace(String find, String replace) {
		Dispatch Selection = Dispatch.get(getApplication(), "Selection").toDispatch();
		Dispatch Find = Dispatch.get(Selection, "Find").toDispatch();
		
		Object[] ExecuteParams = new Object[] {
			find,
			false, // MatchCase
			true, // MatchWholeWord
			false,  // MatchWildcards
			false, // MatchSoundsLike
			false,  // MatchAllWordForms
			true, // Forward
			1,  // Wrap
			false, // Format
			replace, // ReplaceWith
			2,	// Replace all
			false, 	// MatchKashida
			false,	// MatchDiacritics
			false,	// MatchAlefHamza
			false	// MatchControl
		};
		
		invoke(Find, "Execute", Dispatch.Method, ExecuteParams);
	}

	/**
	 * Returns false without any COM call when Word is hidden or older than major version 15; a
	 * missing document makes getActiveWindow throw ComException, which is caught and logged below.
	 */
	public boolean bringToFront() {
		if (!isVisible() || version.getMajor() < 15)
			return false;
		
		try {
			Variant v = Dispatch.invoke(getActiveWindow(), "Hwnd", Dispatch.Get, new Object[] {}, new int[1]);
			// The window handle arrives as an int Variant and is wrapped as a JNA pointer so that
			// SetForegroundWindow can take it.
			WinDef.HWND hwnd = new WinDef.HWND(new Pointer(v.getInt()));
			WinDef.BOOL b = User32.INSTANCE.SetForegroundWindow(hwnd);
			if (!b.booleanValue()) {
				logger.warn("Konnte das Fenster nicht in den Vordergrund holen. Möglicherweise verhindert Windows den Aufruf von SetForegroundWindow");
			}
			return b.booleanValue();
		} catch (ComException e) {
			logger.error("Konnte das Fenster nicht in den Vordergrund bringen", e);
			return false;
		}
	}

	/**
	 * Uses the same Execute arguments as findAndReplace, but with an empty ReplaceWith and mode 1
	 * (Replace one).
	 */
	public void placeCursor(String find) {
		Dispatch Selection = Dispatch.get(getApplication(), "Selection").toDispatch();
		Dispatch Find = Dispatch.get(Selection, "Find").toDispatch();
		
		Object[] ExecuteParams = new Object[] {
				find,
				false, // MatchCase
				true, // MatchWholeWord
				false,  // MatchWildcards
				false, // MatchSoundsLike
				false,  // MatchAllWordForms
				true, // Forward
				1,  // Wrap
				false, // Format
				"", // ReplaceWith
				1,	// Replace one
				false, 	// MatchKashida
				false,	// MatchDiacritics
				false,	// MatchAlefHamza
				false	// MatchControl
			};
			
			invoke(Find, "Execute", Dispatch.Method, ExecuteParams);
	}

	/**
	 * run holds this thread's monitor, registers itself as the event receiver, then wait()
	 * releases the monitor and parks until shutdown calls notify after a Quit event.
	 */
	public class EventThread extends Thread {
		@Override
		public synchronized void run() {
			registerForEvents(this);
			try {
				wait();
			} catch (InterruptedException e) {
				
			}
			
		}
		
		public synchronized void shutdown() {
			notify();
		}
		
		/**
		 * Jacob's DispatchEvents calls handler methods by matching the event name, so Quit and
		 * DocumentBeforeSave must keep these exact names and the Variant[] parameter.
		 */
		public void Quit(Variant[] arg) {
			logEvent("Quit", arg);
			doQuit();
			shutdown();
		}
		
		public void DocumentBeforeSave(Variant[] arg) {
			logEvent("DocumentBeforeSave", arg);
		}
		
		/**
		 * Unlike the inherited logEvent, this one has no trace-level check and no StatusTextChange
		 * filter; it joins the arguments with commas, e.g. Event: Quit().
		 */
		private void logEvent(String event, Variant[] args) {
			StringBuilder buf = new StringBuilder();
			buf.append("Event: ").append(event).append("(");
			boolean isSubsequentCall = false;
			for (int i = 0; i < args.length; i++) {
				if (isSubsequentCall) {
					buf.append(", ");
				} else {
					isSubsequentCall = true;
				}
				buf.append(args[i]);
			}
			buf.append(")");
			logger.trace(buf.toString());
		}
		
	}
}
