/*
 * Shows a cut, copy, paste and select-all popup on text components. Both press and release are
 * handled because the popup trigger comes on press on some platforms and on release on others.
 * show() ignores any event that is not the trigger or whose source is not a JTextComponent.
 */
package de.bravania.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Rechtsklick-Menü (Ausschneiden, Kopieren, Einfügen, Alles markieren) für Textkomponenten.
 */
public class ContextMenuMouseListener extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		show(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		show(e);
	}

	private void show(MouseEvent e) {
		if (!e.isPopupTrigger() || !(e.getSource() instanceof JTextComponent))
			return;
		final JTextComponent c = (JTextComponent) e.getSource();
		// Focus first, so the component's selection is visible while the menu is open.
		c.requestFocusInWindow();
		// Cut needs a selection and an editable, enabled field. Copy needs only a selection, paste
		// only editability, and select all only non-empty text.
		boolean selected = c.getSelectedText() != null;
		boolean editable = c.isEditable() && c.isEnabled();
		JPopupMenu menu = new JPopupMenu();
		menu.add(new AbstractAction("Ausschneiden") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ev) {
				c.cut();
			}
		}).setEnabled(selected && editable);
		menu.add(new AbstractAction("Kopieren") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ev) {
				c.copy();
			}
		}).setEnabled(selected);
		menu.add(new AbstractAction("Einfügen") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ev) {
				c.paste();
			}
		}).setEnabled(editable);
		menu.addSeparator();
		menu.add(new AbstractAction("Alles markieren") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ev) {
				c.selectAll();
			}
		}).setEnabled(c.getText().length() > 0);
		// The menu is built anew on each trigger, so the enabled states match the component at
		// that moment.
		menu.show(c, e.getX(), e.getY());
	}
}
