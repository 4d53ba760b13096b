package de.renvofen.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Die benötigten Funktionen der kernel32.dll (nur unter Windows ladbar)
 */
public interface Kernel32 extends StdCallLibrary {

	Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

	int GetLastError();

	int GetCurrentProcessId();

	int GetTickCount();
}
