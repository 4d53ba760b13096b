/*
 * Wraps one combobox and its model as a node in a singly linked chain. The first constructor
 * installs the model on the combobox. The second constructor also appends the new node as the
 * child of a given parent. reset clears, deselects and disables this level, then repeats the same
 * steps on every following level.
 */
package de.bravania.client.dms.tools.dat3;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Verkettet Comboboxen der Fahrzeugidentifikation: wird eine Ebene zurückgesetzt, werden alle folgenden Ebenen
 * ebenfalls geleert und deaktiviert.
 */
public class LinkedComboboxContext<T> {

	private final JComboBox<T> combobox;
	private final DefaultComboBoxModel<T> model;
	private LinkedComboboxContext<?> child;

	public LinkedComboboxContext(JComboBox<T> combobox, DefaultComboBoxModel<T> model) {
		this.combobox = combobox;
		this.model = model;
		combobox.setModel(model);
	}

	public LinkedComboboxContext(LinkedComboboxContext<?> parent, JComboBox<T> combobox) {
		this(combobox, new DefaultComboBoxModel<T>());
		// This overwrites any child the parent already had, so each parent links to at most one
		// following level.
		parent.child = this;
	}

	public JComboBox<T> getCombobox() {
		return combobox;
	}

	public DefaultComboBoxModel<T> getModel() {
		return model;
	}

	public LinkedComboboxContext<?> getChild() {
		return child;
	}

	public void reset() {
		model.removeAllElements();
		combobox.setSelectedIndex(-1);
		combobox.setEnabled(false);
		if (child != null)
			child.reset();
	}
}
