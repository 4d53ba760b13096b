/*
 * Non-modal editing dialog around a paint component that starts with the given image. Undo and
 * redo can be triggered by buttons or by Ctrl+Z and Ctrl+Y, and the buttons are enabled through
 * property change events from the paint component. Approve sets a flag and disposes the dialog.
 * Cancel or closing the window only disposes it, and getImage uses the flag to pick the edited or
 * the original image.
 */
package de.bravania.client.tools.screenshot;

import de.bravania.client.tools.paint.PaintComponent;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog zum Bearbeiten eines Bildschirmfotos mit dem Malwerkzeug. Liefert nach dem Schließen das bearbeitete Bild,
 * oder das unveränderte, wenn abgebrochen wurde.
 */
public class PaintDialog extends JDialog {

	/**
	 * Kept so that getImage can return the image as it was when not approved.
	 */
	private BufferedImage originalImage;

	private PaintComponent paintComponent;

	/**
	 * Set only by the approve button; every other way of closing leaves it false.
	 */
	private boolean approved = false;

	private JButton undoButton;

	private JButton redoButton;

	public PaintDialog(Frame owner, BufferedImage image) {
		super(owner, "Bildschirmfoto bearbeiten");
		// Both constructors share init so the setup is the same whatever kind of owner window is
		// used.
		init(image);
	}

	public PaintDialog(Dialog owner, BufferedImage image) {
		super(owner, "Bildschirmfoto bearbeiten");
		init(image);
	}

	private void init(BufferedImage image) {
		this.originalImage = image;
		// Closing with the window button disposes the dialog like cancel does, without setting
		// approved.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		paintComponent = new PaintComponent();
		paintComponent.setImage(image);

		undoButton = new JButton("Rückgängig");
		// Both start disabled and are only enabled once the paint component reports that undo or
		// redo is possible.
		undoButton.setEnabled(false);
		undoButton.addActionListener(e -> paintComponent.undo());
		redoButton = new JButton("Wiederholen");
		redoButton.setEnabled(false);
		redoButton.addActionListener(e -> paintComponent.redo());
		JButton approveButton = new JButton("Übernehmen");
		approveButton.addActionListener(e -> {
			approved = true;
			dispose();
		});
		JButton cancelButton = new JButton("Abbrechen");
		cancelButton.addActionListener(e -> dispose());

		// The listeners unbox the new value, so the component must send a non-null Boolean for
		// these property names.
		paintComponent.addPropertyChangeListener("paint.undo.possible", e -> undoButton.setEnabled((Boolean) e.getNewValue()));
		paintComponent.addPropertyChangeListener("paint.redo.possible", e -> redoButton.setEnabled((Boolean) e.getNewValue()));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(undoButton);
		buttons.add(redoButton);
		buttons.add(approveButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(paintComponent, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		JComponent root = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW on the root pane makes the shortcuts work whichever child has
		// focus. The keys "undo" and "redo" must match the action map entries below.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redo");
		root.getActionMap().put("undo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				paintComponent.undo();
			}
		});
		root.getActionMap().put("redo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				paintComponent.redo();
			}
		});
	}

	/**
	 * Das bearbeitete Bild, oder das ursprüngliche, wenn nicht übernommen wurde
	 */
	public BufferedImage getImage() {
		// Reads the current image from the paint component only when approved, so edits made
		// before a cancel are dropped.
		if (approved) {
			return paintComponent.getImage();
		}
		return originalImage;
	}
}
