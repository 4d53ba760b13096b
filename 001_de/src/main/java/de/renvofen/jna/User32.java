/*
 * Declares user32 window and input calls for JNA. INSTANCE loads the library when the interface is
 * first initialised, so the first use of INSTANCE fails outside Windows. Calls use stdcall with
 * the default W32 API type and string mapping.
 */
package de.renvofen.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Die benötigten Funktionen der user32.dll (nur unter Windows ladbar)
 */
public interface User32 extends StdCallLibrary {

	User32 INSTANCE = Native.load("user32", User32.class, W32APIOptions.DEFAULT_OPTIONS);

	WinDef.BOOL SetForegroundWindow(WinDef.HWND hWnd);

	WinDef.HWND GetForegroundWindow();

	WinDef.BOOL GetWindowRect(WinDef.HWND hWnd, RECT rect);

	WinDef.BOOL SetWindowPos(WinDef.HWND hWnd, WinDef.HWND hWndInsertAfter, int x, int y, int cx, int cy, WinDef.UINT uFlags);

	WinDef.BOOL GetWindowPlacement(WinDef.HWND hWnd, WinUser.WINDOWPLACEMENT lpwndpl);

	WinDef.BOOL ShowWindow(WinDef.HWND hWnd, int nCmdShow);

	boolean GetLastInputInfo(WinUser.LASTINPUTINFO plii);
}
