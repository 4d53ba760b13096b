/*
 * A JFrame whose content pane is one StandardContent, to which the header, icon, main component
 * and button panel setters all forward. When the frame is built collapsible, a WindowCollapser is
 * attached to the same content and takes part in collapsing and in dispose. Without it,
 * setKeepAlwaysOnTopOnCollapse and disableFadeoutEffekt have no effect.
 */
package de.bravania.client.ui.dialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JFrame;

/**
 * Standardfenster mit Kopfzeile (Titel, Icon), Hauptkomponente und Buttonleiste.
 */
public class StandardFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final StandardContent content = new StandardContent();
	/**
	 * Null unless the frame was constructed collapsible, so every use checks for null first.
	 */
	private WindowCollapser collapser;

	public StandardFrame() {
		this(false);
	}

	/**
	 * @param collapsible das Fenster lässt sich per Doppelklick auf die Kopfzeile einklappen und wird beim Schließen
	 *            ausgeblendet
	 */
	public StandardFrame(boolean collapsible) {
		init(collapsible);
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
		// When the collapser starts a fade-out, it calls super.dispose itself once the fade ends,
		// so the direct call is skipped. It runs at once when there is no collapser, fade-out is
		// off, the window is not showing or translucency is unsupported.
		if (collapser == null || !collapser.fadeoutAndDispose(super::dispose))
			super.dispose();
	}
}
