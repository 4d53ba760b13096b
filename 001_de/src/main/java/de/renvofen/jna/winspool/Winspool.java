/*
 * Maps the Windows spooler's printer enumeration, printer lookup and capability queries onto Java
 * through JNA. The library is loaded with the Unicode options, so String parameters go out as wide
 * strings. The two nested structures describe the buffers that EnumPrinters and GetPrinter fill
 * for info levels 2 and 6.
 */
package de.renvofen.jna.winspool;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APITypeMapper;
import com.sun.jna.win32.W32APIOptions;

/**
 * Die benötigten Funktionen der winspool.drv (Druckerverwaltung, nur unter Windows ladbar)
 */
public interface Winspool extends StdCallLibrary {

	Winspool INSTANCE = Native.load("Winspool.drv", Winspool.class, W32APIOptions.UNICODE_OPTIONS);

	boolean EnumPrinters(int flags, String name, int level, Pointer pPrinterEnum, int cbBuf, IntByReference pcbNeeded,
			IntByReference pcReturned);

	boolean OpenPrinter(String pPrinterName, WinNT.HANDLEByReference phPrinter, Pointer pDefault);

	boolean GetPrinter(WinNT.HANDLE hPrinter, int level, Pointer pPrinter, int cbBuf, IntByReference pcbNeeded);

	boolean ClosePrinter(WinNT.HANDLE hPrinter);

	/**
	 * @param fwCapability z.B. DC_PAPERS (2), DC_BINS (6), DC_BINNAMES (12), DC_PAPERNAMES (16)
	 * @return Anzahl der Einträge bzw. der Wert der Fähigkeit, -1 bei Fehlern
	 */
	WinDef.DWORD DeviceCapabilities(String pDevice, String pPort, int fwCapability, Pointer pOutput, Pointer pDevMode);

	/**
	 * JNA lays the fields out in exactly this order, and the order must match the native layout;
	 * moving, adding or dropping a name shifts every later offset.
	 */
	@FieldOrder({"pServerName", "pPrinterName", "pShareName", "pPortName", "pDriverName", "pComment", "pLocation",
			"pDevMode", "pSepFile", "pPrintProcessor", "pDatatype", "pParameters", "pSecurityDescriptor", "Attributes",
			"Priority", "DefaultPriority", "StartTime", "UntilTime", "Status", "cJobs", "AveragePPM"})
	class PRINTER_INFO_2 extends Structure {
		public String pServerName;
		public String pPrinterName;
		public String pShareName;
		public String pPortName;
		public String pDriverName;
		public String pComment;
		public String pLocation;
		public Pointer pDevMode;
		public String pSepFile;
		public String pPrintProcessor;
		public String pDatatype;
		public String pParameters;
		public Pointer pSecurityDescriptor;
		public int Attributes;
		public int Priority;
		public int DefaultPriority;
		public int StartTime;
		public int UntilTime;
		public int Status;
		public int cJobs;
		public int AveragePPM;

		public PRINTER_INFO_2() {
			// The Unicode type mapper makes the String fields read as wide strings, which matches
			// how the library itself is loaded.
			super(W32APITypeMapper.UNICODE);
		}

		/**
		 * @param size Größe des Puffers, den EnumPrinters verlangt hat
		 */
		public PRINTER_INFO_2(int size) {
			this();
			// The struct sits at the start of a buffer of the byte count the spooler reported
			// through pcbNeeded, so the strings it writes behind the fixed part fit. Because the
			// calls take a raw Pointer, the fields are filled only after read() is called.
			useMemory(new Memory(size));
		}
	}

	@FieldOrder({"dwStatus"})
	class PRINTER_INFO_6 extends Structure {
		public WinDef.DWORD dwStatus;

		public PRINTER_INFO_6() {
		}

		public PRINTER_INFO_6(int size) {
			useMemory(new Memory(size));
		}
	}
}
