/*
 * Builds a dialog with two IdNameEntity lists side by side, two arrow buttons between them and an
 * apply button below. No listeners are attached and no list models are filled here. Callers reach
 * the lists and buttons through the getters and implement moving entries and applying the result.
 */
package de.bravania.client.dms.tools.dat3.ui;

import de.bravania.client.dms.tools.dat3.IdNameEntity;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Zwei Listen (verfügbar / übernommen) mit Knöpfen zum Übernehmen und Entfernen, z.B. für Hersteller-Favoriten.
 */
@SuppressWarnings("serial")
public class EditAbstractIdNameListDialog extends JDialog {

	private JList<IdNameEntity> availableEntitiesList = new JList<>();
	private JList<IdNameEntity> adoptedEntitiesList = new JList<>();
	private JButton adoptButton = new JButton(">>");
	private JButton removeButton = new JButton("<<");
	private JButton applyButton = new JButton("Übernehmen");

	public EditAbstractIdNameListDialog(Window owner) {
		super(owner, "Favoriten bearbeiten");
		// There are three columns: the outer ones grow and fill and the middle one holds the
		// buttons. The middle row grows, so resizing the dialog enlarges both lists.
		getContentPane().setLayout(new MigLayout("fill", "[grow,fill][][grow,fill]", "[][grow,fill][]"));
		getContentPane().add(new JLabel("Verfügbar"));
		getContentPane().add(new JLabel());
		getContentPane().add(new JLabel("Übernommen"), "wrap");
		getContentPane().add(new JScrollPane(availableEntitiesList), "width 150:200:");
		// "flowy, split 2" stacks the two arrow buttons vertically in the middle cell.
		getContentPane().add(adoptButton, "flowy, split 2, center");
		getContentPane().add(removeButton);
		getContentPane().add(new JScrollPane(adoptedEntitiesList), "width 150:200:, wrap");
		getContentPane().add(applyButton, "span, right");
	}

	public JList<IdNameEntity> getAvailableEntitiesList() {
		return availableEntitiesList;
	}

	public JList<IdNameEntity> getAdoptedEntitiesList() {
		return adoptedEntitiesList;
	}

	public JButton getAdoptButton() {
		return adoptButton;
	}

	public JButton getRemoveButton() {
		return removeButton;
	}

	public JButton getApplyButton() {
		return applyButton;
	}
}
