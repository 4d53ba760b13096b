/*
 * Captures the screen with the AWT Robot, shows a scaled preview, and lets the user save, print,
 * edit or hand back the image. Two static entry points each build a window around a new pane and
 * take a full-screen capture before showing it: a modal dialog that returns the image once it
 * closes, or a non-modal frame. The screenshot field is the shared state: every successful capture
 * goes through setScreenshot, which refreshes the preview and enables the buttons, while cancel
 * paths null it so the modal caller receives null. Preview resizes are debounced on a daemon
 * Timer, and the finished icon is handed to the Swing event thread. Captures come from the whole
 * screen, from a rectangle picked in a full-screen overlay, or from the foreground window's bounds
 * queried through User32.
 */
package de.bravania.client.tools.screenshot;

import com.sun.jna.platform.win32.WinDef;

import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.bravania.client.ClientImpl;
import de.bravania.client.ui.IconUtils;
import de.bravania.share.ExceptionHandler;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Bildschirmfotowerkzeug
 */
public class ScreenshotPane extends ScreenshotPanel implements ActionListener {
	private static Logger logger = Logger.getLogger(ScreenshotPane.class);

	/**
	 * Static, so the last chosen folder is shared by every pane while the class is loaded; null
	 * makes the file chooser start in its default directory.
	 */
	private static File lastSavePath = null;

	/**
	 * Host window of this pane: the dispose paths close it, and it is the owner of every child
	 * dialog.
	 */
	private Window window;
	/**
	 * Current image; null after a failed capture or after a cancel in approve mode, and read by
	 * showApproveScreenshotPane after its dialog closes.
	 */
	private BufferedImage screenshot;
	/**
	 * Size of the preview label from the latest resize event; refreshPreview does nothing until
	 * the first resize has set it.
	 */
	private Dimension lastPreviewComponentSize;
	
	// für Vorschau-Sizechanges
	private Timer timer = new Timer(true);
	/**
	 * Pending preview refresh, replaced on every resize so only the newest one runs.
	 */
	private TimerTask delayTimer = null;
	
	private boolean approveMode;
	
	/**
	 * Zeigt den Bildschirmfotodialog modal an, mit geändertem Text und nur freigeben/abbrechen
	 */
	public static BufferedImage showApproveScreenshotPane(Frame owner) {
		JDialog dialog = new JDialog(owner, "Bildschirmfoto erstellen", true);
		// Closing is left to the window listener added in the constructor, which calls
		// closeRequest and so clears the image in approve mode.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		ScreenshotPane screenshotPane = new ScreenshotPane(dialog);
		screenshotPane.setApproveMode(true);
		screenshotPane.getPrintButton().setVisible(false);
		
		dialog.setIconImage(((ImageIcon)IconUtils.loadIcon("/pics/apps/snapshot.png")).getImage());
		dialog.setContentPane(screenshotPane);
		
		// Captured before the dialog is visible, so the dialog itself is not in the picture and
		// the preview has an image at once.
		screenshotPane.doFullscreenScreenshot();
		
		dialog.setSize(1024, 570);
		dialog.setLocationRelativeTo(null);
		// Blocks until one of the dispose paths runs, so the return below sees the final image or
		// null.
		dialog.setVisible(true);
		
		return screenshotPane.screenshot;
	}

	/**
	 * Zeigt den Bildschirmfotodialog nichtmodal an, mit normalem Text und allen Schaltflächen
	 */
	public static void showScreenshotPane() {
		JFrame frame = new JFrame("Bildschirmfoto erstellen");
		
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		ScreenshotPane screenshotPane = new ScreenshotPane(frame);
		screenshotPane.setApproveMode(false);
		screenshotPane.getPrintButton().setVisible(true);
		// In normal mode editing is hidden and printing shown; approve mode hides only printing.
		screenshotPane.getEditButton().setVisible(false);
		
		frame.setIconImage(((ImageIcon)IconUtils.loadIcon("/pics/apps/snapshot.png")).getImage());
		frame.setContentPane(screenshotPane);
		
		screenshotPane.doFullscreenScreenshot();
		
		frame.setSize(1024, 570);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	/**
	 * Liefert true, wenn das Fenster nur mit freigeben und abbrechen modal angezeigt wird
	 * @return
	 */
	public boolean isApproveMode() {
		return approveMode;
	}
	
	/**
	 * Setzt den Freigeben/Abbrechenmodus mit angepasstem Text
	 * @param newValue
	 */
	public void setApproveMode(boolean newValue) {
		// The button texts set here drive behaviour: actionPerformed compares the approve button's
		// text with "Übernehmen" to choose between just closing and saving to a file, so both must
		// change together.
		approveMode = newValue;
		if (approveMode) {
			getApproveButton().setText("Übernehmen");
			getApproveButton().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
			getCloseButton().setText("Abbrechen");
			getCloseButton().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		} else {
			getApproveButton().setText("Speichern unter ...");
			getApproveButton().setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-save-as.png"));
			getCloseButton().setText("Beenden");
			getCloseButton().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		}
	}
	
	private ScreenshotPane(Window window) {
		this.window = window;
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeRequest();
			}
		});
		getPreview().addComponentListener(new ComponentListener() {
			public void componentShown(ComponentEvent e) {
			}
			// Each resize cancels the pending task and schedules a new one 500 ms later, so a drag
			// that fires many events refreshes the preview once, half a second after the last
			// event, on the timer thread.
			public void componentResized(ComponentEvent e) {
				// Size des Components merken für die Vorschau
				lastPreviewComponentSize = e.getComponent().getSize();
				
				// Timer für die Anpassung starten
				if (delayTimer != null) {
					delayTimer.cancel();
				}
				delayTimer = new TimerTask() {
					@Override
					public void run() {
						refreshPreview();
					}
				};
				timer.schedule(delayTimer, 500);
			}
			public void componentMoved(ComponentEvent e) {
			}
			public void componentHidden(ComponentEvent e) {
			}
		});
		
		getApproveButton().addActionListener(this);
		getCloseButton().addActionListener(this);
		getScreenshotButton().addActionListener(this);
		getEditButton().addActionListener(this);
		getPrintButton().addActionListener(this);
		
		// Einstellungen einlesen
		try {
			// Restores the last mode and delay; a non-numeric mode throws NumberFormatException,
			// and a rejected index or spinner value throws IllegalArgumentException; both are
			// ignored and the panel defaults remain.
			int screenshotModeIndex = Integer.parseInt(ClientImpl.getInstance().getLocalUserConfig().getProperty("screenshot.lastMode", "0"));
			// Local String that shadows the TimerTask field of the same name.
			String delayTimer = ClientImpl.getInstance().getLocalUserConfig().getProperty("screenshot.lastDealy");
			getScreenshotMode().setSelectedIndex(screenshotModeIndex);
			getDelaySpinner().setValue(delayTimer);
		} catch (NumberFormatException e1) {
		} catch (IllegalArgumentException e1) {}
	}

	/**
	 * Geschlossen-Aktion: Fenster freigeben
	 */
	private void closeRequest() {
		// In approve mode closing counts as cancel, so the modal caller gets null; in normal mode
		// the image is kept.
		if (isApproveMode()) {
			// wenn modal zum freigeben, dann Bild auf null setzen
			screenshot = null;
		}
		window.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Cancel or quit always drops the image, whatever the mode.
		if (e.getSource() == getCloseButton()) {
			screenshot = null;
			window.dispose();
		} else if (e.getSource() == getScreenshotButton()) {
			// prüfen, ob was ausgewählt ist
			if ("Rechteckiger Bereich".equals(getScreenshotMode().getSelectedItem())) {
				window.setVisible(false);
				waitDelay();
				doRectangleScreenshot();
			} else if ("Vollbild".equals(getScreenshotMode().getSelectedItem())) {
				window.setVisible(false);
				waitDelay();
				doFullscreenScreenshot();
			} else if ("Fenster unter dem Mauszeiger".equals(getScreenshotMode().getSelectedItem())) {
				window.setVisible(false);
				waitDelay();
				doActiveWindowScreenshot();
			}
			
			// last settings speichern
			ClientImpl.getInstance().getLocalUserConfig().setProperty("screenshot.lastMode", ""+getScreenshotMode().getSelectedIndex());
			ClientImpl.getInstance().getLocalUserConfig().setProperty("screenshot.lastDealy", ""+getDelaySpinner().getValue());
			
			window.setVisible(true);
		} else if (e.getSource() == getEditButton()) {
			// The edit dialog's owner type follows the host window: a Frame from
			// showScreenshotPane, otherwise the JDialog from showApproveScreenshotPane. Being
			// modal, setVisible blocks and getImage is read after editing ends.
			PaintDialog dialog = null;
			if (window instanceof Frame) {
				dialog = new PaintDialog((Frame)window, this.screenshot);
			} else {
				dialog = new PaintDialog((Dialog)window, this.screenshot);
			}
			
			dialog.setModal(true);
			dialog.setSize(1024, 768);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

			this.setScreenshot(dialog.getImage());
		} else if (e.getSource() == getApproveButton()) {
			if (getApproveButton().getText().equalsIgnoreCase("Übernehmen")) {
				window.dispose();
			} else {
				FileNameExtensionFilter filterPng = new FileNameExtensionFilter("PNG-Bild (*.png)", "png");
				FileNameExtensionFilter filterJpeg = new FileNameExtensionFilter("JPEG-Bild (*.jpg *.jpeg *.jpe)", "jpg", "jpeg", "jpe");
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				chooser.setFileFilter(filterPng);
				chooser.addChoosableFileFilter(filterJpeg);
				// Starts where the last save went; lastSavePath is updated only when a file is
				// approved.
				chooser.setCurrentDirectory(lastSavePath);
				
				int result = chooser.showSaveDialog(this);
				if (result == JFileChooser.APPROVE_OPTION) {
					File selectedFile = chooser.getSelectedFile();

					lastSavePath = selectedFile.getParentFile();
					
					// The chosen filter fixes the ImageIO format and a missing extension is
					// appended, e.g. "bild" under the JPEG filter becomes "bild.jpg" written as
					// "jpg"; "Bild.JPG" is lowercased for the test and kept. Any other filter
					// writes PNG.
					FileFilter filter = chooser.getFileFilter();
					String fileName = selectedFile.getName().toLowerCase();
					String treiber = "png";
					if (filter == filterPng) {
						treiber = "png";
						if (!fileName.endsWith("png")) {
							selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()+".png");
						}
					} else if (filter == filterJpeg) {
						treiber = "jpg";
						if (!fileName.endsWith("jpg") && !fileName.endsWith("jpeg") && !fileName.endsWith("jpe")) {
							selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()+".jpg");
						}
					} else {
						treiber = "png";
						if (!fileName.endsWith("png")) {
							selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()+".png");
						}
					}
					
					try {
						// On a write error the method returns before dispose, so the window stays
						// open for another try; a cancelled chooser falls through and closes the
						// window without saving.
						ImageIO.write(screenshot, treiber, selectedFile);
					} catch (IOException e1) {
						logger.error("Fehler beim Speichern des Screenshots", e1);
						ExceptionHandler.showUnexpectedErrordialog(this, e1, null, "Fehler beim Speichern des Screenshots");
						return;
					}
				}
				
				window.dispose();
			}
		} else if (e.getSource() == getPrintButton()) {
			PrinterJob printJob = PrinterJob.getPrinterJob();
			PageFormat format = printJob.defaultPage();
			// Orientation follows the image shape: 1920x1080 prints landscape, a square or taller
			// image portrait.
			if (screenshot.getWidth() > screenshot.getHeight()) {
				format.setOrientation(PageFormat.LANDSCAPE);
			} else {
				format.setOrientation(PageFormat.PORTRAIT);
			}
			printJob.setPrintable(new ImagePrintable(printJob, screenshot), format);

			// A cancelled print dialog skips printing; the window is disposed either way.
			if (printJob.printDialog()) {
				try {
					printJob.print();
				} catch (PrinterException t) {
					ExceptionHandler.showUnexpectedErrordialog(this, t, null, "Fehler beim Drucken des Screenshots");
				}
			}

			window.dispose();
		}
	}

	/**
	 * Wartet die ausgewählte Zeit in Sekunden ab, sonst 500 ms
	 */
	private void waitDelay() {
		// Takes the leading digits of the spinner value's text as seconds, e.g. "3" gives 3000 ms
		// and "0" gives none; text without leading digits keeps the 500 ms default. It sleeps on
		// the calling thread, which is the event thread when called from actionPerformed.
		long delay = 500;
		String delayStr = getDelaySpinner().getValue().toString();
		Pattern p = Pattern.compile("^([0-9]+).*");
		Matcher m = p.matcher(delayStr);
		if (m.matches()) {
			int userDelay = Integer.parseInt(m.group(1));
			delay = userDelay*1000;
		}
		// An interrupt just ends the wait early.
		try {Thread.sleep(delay);} catch (InterruptedException e1) {}
	}

	/**
	 * Setzt das neu erzeugte Screenshot und aktualisiert Formular
	 */
	private void setScreenshot(BufferedImage screenshot) {
		// Also called with a null capture; refreshPreview then returns at once.
		this.screenshot = screenshot;
		refreshPreview(); // current dimension
		getApproveButton().setEnabled(true);
		getEditButton().setEnabled(true);
	}
	
	/**
	 * Aktualisiert das Vorschau-Bild im aktuellen Panel
	 */
	private void refreshPreview() {
		if (screenshot == null) {
			return;
		}
		if (lastPreviewComponentSize == null) {
			return;
		}

		Image previewImage = null;
		
		// Fits the image inside the label without upscaling: a 1920x1080 image in a 960x600 label
		// gives ratios 0.5 and 0.556, min 0.5, so 960x540; a ratio of 1 or more shows the
		// original.
		float ratioW = (float)lastPreviewComponentSize.width/(float)screenshot.getWidth();
		float ratioH = (float)lastPreviewComponentSize.height/(float)screenshot.getHeight();
		float resizeRatio = Math.min(ratioW, ratioH);
		if (resizeRatio < 1) {
			int newWidth = (int)(screenshot.getWidth()*resizeRatio);
			int newHeight = (int)(screenshot.getHeight()*resizeRatio);
			previewImage = screenshot.getScaledInstance(newWidth, newHeight, java.awt.Image.SCALE_SMOOTH);
		} else {
			previewImage = screenshot;
		}
		
		final Image setImage = previewImage;
		
		// refreshPreview also runs on the timer thread, so the icon is set on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getPreview().setIcon(new ImageIcon(setImage));
				getPreview().repaint();
			}
		});
	}
	
	private BufferedImage makeScreenshot() {
		try {
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Covers a rectangle of the default toolkit's screen size starting at the origin; an
			// AWTException is logged and yields null.
			BufferedImage screenshot = new Robot().createScreenCapture(new Rectangle(dim));
			return screenshot;
		} catch (AWTException e) {
			logger.error("Es konnte kein Bildschirmfoto erzeugt werden: "+e.getLocalizedMessage(), e);
			return null;
		}
	}
	
	/**
	 * Erzeugt ein Vollbild mit dem AWT Robot
	 */
	public void doFullscreenScreenshot() {
		setScreenshot(makeScreenshot());
	}
	
	/**
	 * Öffnet einen Vollbild-Dialog, mit dem eine Rechteckige Auswahl getroffen werden kann
	 */
	public void doRectangleScreenshot() {
		BufferedImage capture = makeScreenshot(); 
		// A failed capture leaves the current image unchanged.
		if (capture == null) {
			return;
		}

		// Modal, undecorated overlay showing the frozen capture for selection; the result holder
		// is a final object because the anonymous listeners must write to it.
		final JDialog dialog = new JDialog(window);
		final CancelOrApproved dialogReturn = new CancelOrApproved();
		dialog.setModal(true);
		dialog.setUndecorated(true);

		final SelectionScreenshotPanel selectionScreenshotPanel = new SelectionScreenshotPanel(capture);
		dialog.setLayout(new BorderLayout());
		dialog.add(selectionScreenshotPanel, BorderLayout.CENTER);
		dialog.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				// Escape?
				if (e.getKeyChar() == 27) {
					dialogReturn.dialogCanceled = true;
					dialog.dispose();
				} else if (e.getKeyChar() == 10) {
					dialogReturn.dialogCanceled = false;
					dialog.dispose();
				}
			}
		});
		selectionScreenshotPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click with the first mouse button also accepts the selection.
				if (e.getButton() == 1 && e.getClickCount() == 2) {
					dialogReturn.dialogCanceled = false;
					dialog.dispose();
				}
			}
		});

		// Resize dialog to full scrn
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setSize(screenSize);
		dialog.setLocation(0, 0);
		// Blocks until a key or double click disposes the overlay.
		dialog.setVisible(true);
		
		if (!dialogReturn.dialogCanceled) {
			setScreenshot(selectionScreenshotPanel.getScreenCapture());
		}
	}
	
	/**
	 * Wartet, bis der Benutzer ein Fenster anklickt, und fotografiert dann das Vordergrundfenster
	 */
	public void doActiveWindowScreenshot() {
		// Create state dialog
		JDialog dialog = new JDialog(this.window);
		// A modal hint in the top-left corner that disposes itself when it loses focus, i.e. when
		// the user clicks another window; setVisible then returns and that window is now the
		// foreground window.
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setOpaque(true);
		infoPanel.setBackground(Color.WHITE);
		infoPanel.setBorder(new CompoundBorder(new LineBorder(Color.BLACK, 1), new EmptyBorder(5, 5, 5, 5)));
		// TODO: Label übersetzten
		JLabel label = new JLabel("<html><body><span style='font-size:12pt;font-weight:bold;color:red'>Bitte klicken Sie jetzt das Fenster an, von welchem Sie ein Bildschirmfoto erstellen möchten</span></body></html>");
		infoPanel.add(label, BorderLayout.CENTER);
		dialog.setContentPane(infoPanel);
		dialog.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				dialog.dispose();
			}
			public void focusGained(FocusEvent e) {
			}
		});
		// TODO: Dialog lokalisieren
		dialog.setUndecorated(true);
		dialog.setModal(true);
		dialog.pack();
		dialog.setLocation(0, 0);
		dialog.setVisible(true);
		
		try {
			User32 user32 = User32.INSTANCE;
			// Local HWND that shadows the window field.
			WinDef.HWND window = user32.GetForegroundWindow();
			RECT rect = new RECT();
			WinDef.BOOL result = user32.GetWindowRect(window, rect);
			if (result.booleanValue()) {
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				// Window bounds are clamped into 0..screen size, e.g. a maximised window at left
				// -8, right 1928 on a 1920-wide screen becomes x 0 with width 1920.
				int topLeftX = rect.left.intValue() < 0 ? 0 : rect.left.intValue();
				int topLeftY = rect.top.intValue() < 0 ? 0 : rect.top.intValue();
				int bottomRightX = rect.right.intValue() < 0 ? 0 : rect.right.intValue();
				int bottomRightY = rect.bottom.intValue() < 0 ? 0 : rect.bottom.intValue();
				if (topLeftX > screenSize.width) topLeftX = screenSize.width;
				if (topLeftY > screenSize.height) topLeftY = screenSize.height;
				if (bottomRightX > screenSize.width) bottomRightX = screenSize.width;
				if (bottomRightY > screenSize.height) bottomRightY = screenSize.height;
				Rectangle activeWindowRectangle = new Rectangle(topLeftX, topLeftY, bottomRightX-topLeftX, bottomRightY-topLeftY);
				setScreenshot(new Robot().createScreenCapture(activeWindowRectangle));
			} else {
				// The image stays unchanged and the failure is only logged.
				logger.error("Das aktive Fenster konnte beim Betriebssystem nicht abgefragt werden");
			}
		} catch (AWTException e) {
			logger.error("Fehler beim erstellen des Screenshots: "+e.getLocalizedMessage(), e);
		}
	}
}
