/*
 * Wraps a StandardContent as the content pane and forwards header, icon, main component and button
 * bar calls to it. Only the collapsible constructor creates a WindowCollapser.
 * setKeepAlwaysOnTopOnCollapse and disableFadeoutEffekt check for it and do nothing without it;
 * dispose falls back to a plain dispose.
 */
package de.bravania.client.ui.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JDialog;

/**
 * Standarddialog mit Kopfzeile (Titel, Icon), Hauptkomponente und Buttonleiste.
 */
public class StandardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final StandardContent content = new StandardContent();
	private WindowCollapser collapser;

	public StandardDialog() {
		this(false);
	}

	/**
	 * @param collapsible das Fenster lässt sich per Doppelklick auf die Kopfzeile einklappen und wird beim Schließen
	 *            ausgeblendet
	 */
	public StandardDialog(boolean collapsible) {
		// The cast selects the JDialog(Dialog) constructor and gives an ownerless dialog; a bare
		// null would be ambiguous.
		super((Dialog) null);
		init(collapsible);
	}

	public StandardDialog(Frame owner) {
		super(owner);
		init(false);
	}

	public StandardDialog(Dialog owner) {
		super(owner);
		init(false);
	}

	public StandardDialog(Window owner) {
		super(owner);
		init(false);
	}

	private void init(boolean collapsible) {
		setContentPane(content);
		if (collapsible)
			collapser = new WindowCollapser(this, content);
	}

	public void setHeaderTitle(String title) {
		content.setHeaderTitle(title);
	}

	public void setLeftHeaderIcon(Icon icon) {
		content.setLeftHeaderIcon(icon);
	}

	public void setMainIcon(Icon icon) {
		content.setMainIcon(icon);
	}

	public void setMainComponent(Component component) {
		content.setMainComponent(component);
	}

	public JPanel getMainPanel() {
		// Returns the inner panel itself; components added here directly are not tracked as the
		// main component.
		return content.mainPanel;
	}

	public void setButtonPanel(ButtonPanel buttonPanel) {
		content.setButtonPanel(buttonPanel, null);
	}

	public void setButtonPanel(ButtonPanel buttonPanel, Object constraints) {
		content.setButtonPanel(buttonPanel, constraints);
	}

	public void setKeepAlwaysOnTopOnCollapse(boolean keep) {
		if (collapser != null)
			collapser.setKeepAlwaysOnTopOnCollapse(keep);
	}

	public void disableFadeoutEffekt() {
		if (collapser != null)
			collapser.disableFadeout();
	}

	@Override
	public void dispose() {
		// With a collapser, fadeoutAndDispose is handed super::dispose. If it returns false, or
		// there is no collapser, the dialog is disposed at once.
		if (collapser == null || !collapser.fadeoutAndDispose(super::dispose))
			super.dispose();
	}
}
