/*
 * JNA mapping of the Win32 RECT structure; FieldOrder sets the native memory order of the four
 * LONG edges to left, top, right, bottom.
 */
package de.renvofen.jna;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.win32.WinDef;

/**
 * Win32 RECT (Fensterkoordinaten in Pixeln)
 */
@FieldOrder({"left", "top", "right", "bottom"})
public class RECT extends Structure {
	public WinDef.LONG left;
	public WinDef.LONG top;
	public WinDef.LONG right;
	public WinDef.LONG bottom;
}
