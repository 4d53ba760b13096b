package de.renvofen.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Die benötigten Funktionen der shell32.dll (nur unter Windows ladbar)
 */
public interface Shell32 extends StdCallLibrary {

	Shell32 INSTANCE = Native.load("shell32", Shell32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * @return true, wenn der Prozess mit Administratorrechten läuft
	 */
	boolean IsUserAnAdmin();
}
