/*
 * Swing panel that lets the user choose a printer from a combo box and shows that printer's bins,
 * duplex and colour support and its live status. The combo box lists a default-printer entry at
 * index 0 and then the names from PrinterCapabilities.getSystemPrinters, mapped back to instances
 * through printerMap. The panel registers itself as a status listener on the selected printer, and
 * status callbacks from the timer thread are moved onto the event dispatch thread before the label
 * changes.
 */
package de.bravania.client.print;

import de.bravania.client.print.ui.NameNumberTupleListItem;
import de.bravania.client.print.ui.PrinterOptionUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class PrinterOptionPanel extends PrinterOptionUI implements PrinterStatusListener {

	/**
	 * Maps display names to capability objects. Two printers with the same name would keep only
	 * the later one.
	 */
	private Map<String, PrinterCapabilities> printerMap = new HashMap<String, PrinterCapabilities>();

	private boolean active = true;

	private PrinterCapabilities activePrinter = null;

	/**
	 * The capability object whose name equals the JVM's default print service name, or null if
	 * none matches.
	 */
	private PrinterCapabilities defaultPrinter = null;

	public PrinterOptionPanel() {
		super();

		PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
		String defaultPrinterName = null;
		if (defaultPrinter != null) {
			defaultPrinterName = defaultPrinter.getName();
		}

		PrinterCapabilities[] caps = PrinterCapabilities.getSystemPrinters();
		String[] printerNames = new String[caps.length + 1];
		// Index 0 stands for the default printer, and the item listener turns it into
		// setSelectedPrinter(null).
		printerNames[0] = "<Standarddrucker>";

		for (int i = 0; i < caps.length; i++) {
			PrinterCapabilities printerCapabilities = caps[i];
			printerNames[i + 1] = printerCapabilities.getName();
			printerMap.put(printerNames[i + 1], printerCapabilities);
			if (defaultPrinterName != null && defaultPrinterName.equals(printerNames[i + 1])) {
				this.defaultPrinter = printerCapabilities;
			}
		}

		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(printerNames);
		getPrinterComboBox().setModel(model);

		getActivateCheckBox().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setActive(getActivateCheckBox().isSelected());
			}
		});

		getPrinterComboBox().addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (getPrinterComboBox().getSelectedIndex() == 0) {
						setSelectedPrinter(null);
					} else {
						PrinterCapabilities selectedPrinter = printerMap.get(e.getItem());
						setSelectedPrinter(selectedPrinter);
					}
				}
			}
		});

		// The active field starts true, so setActive(false) is a real state change and disables
		// the controls. Off the EDT it is deferred through invokeLater.
		setSelectedPrinter(null);
		setActive(false);
	}

	/**
	 * Runs only on a real state change. If called off the EDT, it re-posts itself, and the check
	 * runs again there. Enabling reattaches the listener and refreshes the labels; disabling
	 * detaches it and resets the labels and checkboxes.
	 */
	public void setActive(final boolean active) {
		if (this.active != active) { // State changed
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						setActive(active);
					}
				});
			} else {
				this.active = active;
				if (getActivateCheckBox().isSelected() != active) {
					getActivateCheckBox().setSelected(active);
				}
				getPrinterComboBox().setEnabled(active);
				// The bin box is enabled only when the panel is active and the current printer has
				// at least one bin.
				getBinComboBox().setEnabled(active && activePrinter != null && activePrinter.getBins().size() > 0);
				getDuplexCheckBox().setEnabled(active);
				getColorCheckBox().setEnabled(active);
				if (active) {
					if (activePrinter != null) {
						activePrinter.addPrinterStatusListener(this);
						refreshUIUponActivePrinter();

					}
				} else {
					if (activePrinter != null) {
						activePrinter.removePrinterStatusListener(this);
					}
					getStateLabel().setText("-");
					getDuplexLabel().setText("-");
					getColorLabel().setText("-");
					getColorCheckBox().setSelected(false);
					getDuplexCheckBox().setSelected(false);
				}
			}
		}
	}

	/**
	 * A null argument falls back to defaultPrinter, and choosing the current printer again does
	 * nothing. The old printer loses this listener before the new one gains it, so at most one
	 * printer notifies this panel at a time. The new printer is registered whether or not the
	 * panel is active.
	 */
	public void setSelectedPrinter(PrinterCapabilities printer) {
		if (printer == null) {
			printer = defaultPrinter;
		}
		if (activePrinter == printer) {
			return;
		}
		if (activePrinter != null) {
			activePrinter.removePrinterStatusListener(this);
		}
		// Reached when there is no argument and no default match; the labels are cleared and the
		// bin list is emptied.
		if (printer == null) {
			activePrinter = null;
			getBinComboBox().setModel(new DefaultComboBoxModel<NameNumberTupleListItem>());
			getBinComboBox().setEnabled(false);
			getStateLabel().setText("-");
			getDuplexLabel().setText("-");
			getColorLabel().setText("-");
			return;
		}
		printer.addPrinterStatusListener(this);
		activePrinter = printer;

		List<NameNumberTuple> bins = activePrinter.getBins();

		NameNumberTupleListItem[] listItems = new NameNumberTupleListItem[bins.size()];
		for(int i=0; i<listItems.length; i++) {
			listItems[i] = new NameNumberTupleListItem(bins.get(i));
		}

		DefaultComboBoxModel<NameNumberTupleListItem> model = new DefaultComboBoxModel<NameNumberTupleListItem>(listItems);
		getBinComboBox().setModel(model);
		getBinComboBox().setEnabled(listItems.length != 0);

		refreshUIUponActivePrinter();
	}

	/**
	 * Requires activePrinter to be non-null. It unticks unsupported options so that no disabled
	 * checkbox stays selected.
	 */
	private void refreshUIUponActivePrinter() {
		setPrinterStatus(activePrinter.getStatus());
		getDuplexLabel().setText((activePrinter.isDuplex()) ? "Ja" : "Nein");
		getColorLabel().setText((activePrinter.isColor()) ? "Ja" : "Nein");
		getDuplexCheckBox().setEnabled(activePrinter.isDuplex());
		getColorCheckBox().setEnabled(activePrinter.isColor());
		if (!activePrinter.isDuplex()) {
			getDuplexCheckBox().setSelected(false);
		}
		if (!activePrinter.isColor()) {
			getColorCheckBox().setSelected(false);
		}
	}

	/**
	 * Only exact values match a case. A combined value such as 8|16=24 falls to the default and
	 * shows "Unbekannt (24)".
	 */
	private void setPrinterStatus(int statusIntValue) {
		String status = "Unbekannt";

		switch (statusIntValue) {
		case 0:
			status = "Bereit";
			break;
		case 1:
			status = "Pausiert";
			break;
		case 2:
			status = "Fehler";
			break;
		case 4:
			status = "Wird gelöscht";
			break;
		case 8:
			status = "Papierstau";
			break;
		case 16:
			status = "Kein Papier";
			break;
		case 32:
			status = "Papier einlegen";
			break;
		case 64:
			status = "Problem mit dem Papier";
			break;
		case 128:
			status = "Offline";
			break;
		case 256:
			status = "Aktiv";
			break;
		case 512:
			status = "Beschäftigt";
			break;
		case 1024:
			status = "Druckt";
			break;
		case 2048:
			status = "Ausgabeschacht leeren";
			break;
		case 4096:
			status = "Nicht verfügbar";
			break;
		case 8192:
			status = "Warten";
			break;
		case 16384:
			status = "Verarbeitung";
			break;
		case 32768:
			status = "Initialisierung";
			break;
		case 65536:
			status = "Aufwärmphase";
			break;
		case 131072:
			status = "Toner niedrig";
			break;
		case 262144:
			status = "Toner leer";
			break;
		case 1048576:
			status = "Benutzereingriff erforderlich";
			break;
		case 2097152:
			status = "Speicher voll";
			break;
		case 4194304:
			status = "Gerät offen";
			break;
		case 16777216:
			status = "Energiesparmodus";
			break;
		default:
			status = "Unbekannt (" + statusIntValue + ")";
		}
		getStateLabel().setText(status);
	}

	/**
	 * Called on the timer thread by PrinterCapabilities, so the label update is posted to the EDT.
	 */
	@Override
	public void printerStatusChanged(final PrinterStatusEvent evt) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				setPrinterStatus(evt.getNewStatus());
			}

		});
	}

	public boolean isActive() {

		return active;
	}

}
