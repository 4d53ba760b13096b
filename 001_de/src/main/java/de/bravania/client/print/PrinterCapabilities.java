/*
 * Builds a cached list of the Windows printers and, for each one, reads its bins, paper sizes,
 * media names and colour and duplex support through winspool calls. getSystemPrinters enumerates
 * local printers and then connected printers, and wraps each PRINTER_INFO_2 entry in an instance
 * whose constructor queries DeviceCapabilities at once. Status listeners registered on an instance
 * start a shared-timer task that polls every 5 seconds. The task refreshes, through
 * refreshPrinterInfo, only the cached printers that have listeners, and fires PrinterStatusEvents
 * from the timer thread when a status value changes.
 */
package de.bravania.client.print;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import de.renvofen.jna.winspool.Winspool;
import de.bravania.share.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterCapabilities {

	/**
	 * Filled on the first getSystemPrinters call and reused after that; PrinterRefreshTask also
	 * iterates it.
	 */
	private static PrinterCapabilities[] systemPrinters;

	/**
	 * Local printers come first, sorted by name, then connected printers, sorted by name. The
	 * array is built only once, so printers added later do not appear.
	 */
	public static PrinterCapabilities[] getSystemPrinters() {
		if (systemPrinters == null) {
			List<PrinterCapabilities> printers = new ArrayList<PrinterCapabilities>();

			// Drucker enumerieren
			List<PrinterCapabilities>  localPrinters = new ArrayList<PrinterCapabilities>();
			List<PrinterCapabilities>  connectedPrinters = new ArrayList<PrinterCapabilities>();

			// PRINTER_ENUM_LOCAL
			int flags = 2;
			IntByReference pcbNeeded = new IntByReference();
			IntByReference pcReturned = new IntByReference();
			// Size probe: with a null buffer of length 0, the call only reports the byte count
			// needed in pcbNeeded. Its boolean result is ignored here.
			Winspool.INSTANCE.EnumPrinters(flags, null, 2, null, 0, pcbNeeded, pcReturned);
			// A count of 0 means there are no printers of this kind, and the list stays empty.
			if (pcbNeeded.getValue() > 0) {
				Winspool.PRINTER_INFO_2 pPrinterEnum = new Winspool.PRINTER_INFO_2(pcbNeeded.getValue());
				if (!Winspool.INSTANCE.EnumPrinters(flags, null, 2, pPrinterEnum.getPointer(), pcbNeeded.getValue(), pcbNeeded, pcReturned)) {
					throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
				}
				pPrinterEnum.read();
				// read() copies the native buffer into the first struct, and toArray maps
				// pcReturned consecutive structs over the same buffer.
				Winspool.PRINTER_INFO_2[] arr = (Winspool.PRINTER_INFO_2[]) pPrinterEnum.toArray(pcReturned.getValue());
				for (Winspool.PRINTER_INFO_2 printerInfo : arr) {
					// Each instance remembers the enumeration flag it was found with.
					PrinterCapabilities printer = new PrinterCapabilities(flags, printerInfo);
					localPrinters.add(printer);
				}
			}

			// PRINTER_ENUM_CONNECTIONS
			flags = 4;
			pcbNeeded = new IntByReference();
			pcReturned = new IntByReference();
			Winspool.INSTANCE.EnumPrinters(flags, null, 2, null, 0, pcbNeeded, pcReturned);
			if (pcbNeeded.getValue() > 0) {
				Winspool.PRINTER_INFO_2 pPrinterEnum = new Winspool.PRINTER_INFO_2(pcbNeeded.getValue());
				if (!Winspool.INSTANCE.EnumPrinters(flags, null, 2, pPrinterEnum.getPointer(), pcbNeeded.getValue(), pcbNeeded, pcReturned)) {
					throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
				}
				pPrinterEnum.read();
				Winspool.PRINTER_INFO_2[] arr = (Winspool.PRINTER_INFO_2[]) pPrinterEnum.toArray(pcReturned.getValue());
				for (Winspool.PRINTER_INFO_2 printerInfo : arr) {
					PrinterCapabilities printer = new PrinterCapabilities(flags, printerInfo);
					connectedPrinters.add(printer);
				}
			}

			Comparator<PrinterCapabilities> comparator = new Comparator<PrinterCapabilities>() {

				@Override
				public int compare(PrinterCapabilities o1, PrinterCapabilities o2) {
					return o1.getName().compareTo(o2.getName());
				}
			};
			Collections.sort(localPrinters, comparator);
			Collections.sort(connectedPrinters, comparator);

			printers.addAll(localPrinters);
			printers.addAll(connectedPrinters);

			systemPrinters = printers.toArray(new PrinterCapabilities[] {});
		}

		return systemPrinters;
	}


	private String name;

	private List<String> mediaRedy = new ArrayList<String>();

	private List<String> mediaTypeNames = new ArrayList<String>();

	private List<NameNumberTuple> bins = new ArrayList<NameNumberTuple>();

	private List<NameNumberTuple> papers = new ArrayList<NameNumberTuple>();

	private boolean duplex, color;

	private Winspool.PRINTER_INFO_2 printerInfo;

	private int flags;

	private boolean apiCallSucceeded;

	private long lastPrinterRefresh = 0;
	private int status;

	/**
	 * Copy-on-write lets the timer thread iterate listeners in firePrinterStatusChanged while UI
	 * code adds or removes them.
	 */
	private List<PrinterStatusListener> printerStatusListeners = new CopyOnWriteArrayList<PrinterStatusListener>();
	private PrinterRefreshTask refreshTask;

	
	/**
	 * Polls every printer in the cached array, not just the one that scheduled it, and skips
	 * printers without listeners.
	 */
	private static class PrinterRefreshTask extends TimerTask {
		

		@Override
		public void run() {
			for (PrinterCapabilities printerCapabilities : systemPrinters) {
				if (printerCapabilities.getPrinterStatusListenersSize() > 0) {
					printerCapabilities.refreshPrinterInfo();
				}
			}			
		}
		
	}
	
	/**
	 * Captures name and status from the enumeration entry, then runs all DeviceCapabilities
	 * queries synchronously, so construction blocks on the spooler.
	 */
	private PrinterCapabilities(int flags, Winspool.PRINTER_INFO_2 printerInfo) {
		this.flags = flags;
		this.printerInfo = printerInfo;
		name = printerInfo.pPrinterName;
		status = printerInfo.Status;
		lastPrinterRefresh = System.currentTimeMillis();
		tryRetrieveDataFromWindowsAPI();
	}

	public int getStatus() {
		return status;
	}
	
	public String getComment() {
		return printerInfo.pComment;
	}

	public String getDriverName() {
		return printerInfo.pDriverName;
	}

	public String getPortName() {
		return printerInfo.pPortName;
	}

	
	/**
	 * Opens the printer by name, reads level-6 info with a size probe followed by a real call, and
	 * closes the handle. When the status differs, the field is updated before listeners are
	 * notified, so getStatus already returns the new value during the callback.
	 */
	private void refreshPrinterInfo() {
		WinNT.HANDLEByReference phPrinter = new WinNT.HANDLEByReference();
		Boolean rc = Winspool.INSTANCE.OpenPrinter(name, phPrinter, null);
		if (rc == true) {
			IntByReference pcbNeeded = new IntByReference();
			rc = Winspool.INSTANCE.GetPrinter(phPrinter.getValue(), 6, null, 0, pcbNeeded);
			Winspool.PRINTER_INFO_6 info = new Winspool.PRINTER_INFO_6(pcbNeeded.getValue());
			rc = Winspool.INSTANCE.GetPrinter(phPrinter.getValue(), 6, info.getPointer(), pcbNeeded.getValue(),
					pcbNeeded);
			if (rc == true) {
				info.read();
				int newStatus = info.dwStatus.intValue();
				if (newStatus != status) {
					int oldStatus = status;
					status = newStatus;
					firePrinterStatusChanged(oldStatus, newStatus);
				}
			}
			Winspool.INSTANCE.ClosePrinter(phPrinter.getValue());
		}
	}

	/**
	 * A listener is added only if the same instance is not already registered. The first
	 * registration schedules the refresh task with a 5000 ms delay and a 5000 ms period on the
	 * shared timer.
	 */
	public void addPrinterStatusListener(PrinterStatusListener listener) {
		boolean isAlreadyRegistered = false;
		for (PrinterStatusListener l : printerStatusListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			printerStatusListeners.add(listener);
		}
		if (refreshTask == null) {
			refreshTask = new PrinterRefreshTask();
			Utils.getTimer().schedule(refreshTask, 5000, 5000);
		}
	}

	private void firePrinterStatusChanged(int oldStatus, int newStatus) {
		PrinterStatusEvent evt = new PrinterStatusEvent(this, oldStatus, newStatus);
		for (PrinterStatusListener listener : printerStatusListeners) {
			listener.printerStatusChanged(evt);
		}
	}

	/**
	 * Once the last listener is gone, the task is cancelled and cleared, so a later add schedules
	 * a fresh one.
	 */
	public void removePrinterStatusListener(PrinterStatusListener listener) {
		printerStatusListeners.remove(listener);
		if (printerStatusListeners.size() == 0 && refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}
	
	private int getPrinterStatusListenersSize() {
		return printerStatusListeners.size();
	}

	/**
	 * Each list follows a count-then-fill pattern: a call with a null output buffer returns the
	 * entry count, and a second call fills a buffer sized from that count. A count of 0 or less
	 * leaves the list empty.
	 */
	private void tryRetrieveDataFromWindowsAPI() {

		WinDef.DWORD result = null;

		// DC_BINNAMES
		result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 12, null, null);
		int count = result.intValue();
		if (count > 0) {
			// Bin names are fixed 24-character UTF-16 slots, so each takes 48 bytes; for example,
			// 3 bins need 144 bytes.
			Memory binNamesMemory = new Memory(48 * count);
			result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 12,
					binNamesMemory, null);
			// DC_BINS
			Pointer binsArrayPointer = new Memory(count * Native.getNativeSize(WinDef.WORD.class));
			result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 6, binsArrayPointer,
					null);

			for (int i = 0; i < count; i++) {
				// Slot i starts at byte i*48; for example, bin 2 is read from byte 96 to byte 143.
				char[] rawNameArr = binNamesMemory.getCharArray(i * 24 * 2, 24);
				String rawName = new String(rawNameArr);
				StringBuilder name = new StringBuilder();
				for (int j = 0; j < rawName.length(); j++) {
					char c = rawName.charAt(j);
					// Characters at or above 0x2b0 are dropped before trimming, which also removes
					// leftover characters from unused slot space.
					if (c < 0x2b0) {
						name.append(c);
					}
				}

				// Pairs the cleaned name with the i-th WORD at byte offset i*2.
				NameNumberTuple bin = new NameNumberTuple(name.toString().trim(), binsArrayPointer.getShort(i * 2));
				bins.add(bin);
			}
			Collections.sort(bins, new Comparator<NameNumberTuple>() {

				@Override
				public int compare(NameNumberTuple o1, NameNumberTuple o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
		}

		// DC_COLORDEVICE
		result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 32, null, null);
		// Colour and duplex are true only for a result of exactly 1; any other value, including an
		// error result, counts as false.
		color = result.intValue() == 1;

		// DC_DUPLEX
		result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 7, null, null);
		duplex = result.intValue() == 1;

		// DC_MEDIAREADY
		result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 29, null, null);

		count = result.intValue();
		if (count > 0) {
			// Media-ready names use 64-character slots of 128 bytes each and are only trimmed, not
			// filtered.
			Memory m = new Memory(2 * 64 * count);
			result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 29, m, null);
			for (int i = 0; i < count; i++) {
				char[] c = m.getCharArray(i * 2 * 64, 64);
				mediaRedy.add(new String(c).trim());
			}
		}

		// DC_MEDIATYPENAMES
		result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 34, null, null);

		count = result.intValue();
		if (count > 0) {
			int size = 2 * 64 * count;
			Memory m = new Memory(size);
			result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 34, m, null);
			for (int i = 0; i < count; i++) {
				char[] c = m.getCharArray(i * 2 * 64, 64);
				mediaTypeNames.add(new String(c).trim());
			}
		}

		// DC_PAPERNAMES
		result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 16, null, null);

		count = result.intValue();
		if (count > 0) {
			int size = 2 * 64 * count;
			Memory m = new Memory(size);
			result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 16, m, null);
			// DC_PAPERS
			Pointer papersArrayPointer = new Memory(
					result.intValue() * Native.getNativeSize(WinDef.WORD.class));
			result = Winspool.INSTANCE.DeviceCapabilities(this.name, null, 2,
					papersArrayPointer, null);

			for (int i = 0; i < count; i++) {
				// Paper names use 64-character slots; name i starts at byte i*128 and gets the
				// same character filter as the bin names.
				char[] rawNameArr = m.getCharArray(i * 64 * 2, 64);
				String rawName = new String(rawNameArr);
				StringBuilder name = new StringBuilder();
				for (int j = 0; j < rawName.length(); j++) {
					char c = rawName.charAt(j);
					if (c < 0x2b0) {
						name.append(c);
					}
				}
				NameNumberTuple tuple = new NameNumberTuple(name.toString().trim(), papersArrayPointer.getShort(i * 2));
				papers.add(tuple);
			}

			Collections.sort(papers, new Comparator<NameNumberTuple>() {

				@Override
				public int compare(NameNumberTuple o1, NameNumberTuple o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
		}

		// Reached only if no call above threw.
		apiCallSucceeded = true;
	}

	public String getName() {
		return name;
	}

	public boolean isColor() {
		return color;
	}

	public boolean isDuplex() {
		return duplex;
	}

	/**
	 * Returns the internal list itself, so callers see and can change the stored entries.
	 */
	public List<NameNumberTuple> getBins() {
		return bins;
	}

	public List<String> getMediaRedy() {
		return mediaRedy;
	}

	public List<String> getMediaTypeNames() {
		return mediaTypeNames;
	}

	public List<NameNumberTuple> getPapers() {
		return papers;
	}

	@Override
	public String toString() {
		return MessageFormat.format("[PrinterCapabilities] Name:{0}, Schächte:{1}, Duplex:{2}, Farbe:{3}", name,
				bins.size(), duplex, color);
	}

}
