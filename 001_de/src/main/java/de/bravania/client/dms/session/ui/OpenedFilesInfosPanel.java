/*
 * Layout-only panel with a table of opened files filling the centre and a reload button at the
 * bottom right; it sets no table model and adds no listener, leaving the protected fields for
 * other code to wire up.
 */
package de.bravania.client.dms.session.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Formular: Liste der geöffneten Dateien.
 */
public class OpenedFilesInfosPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected JTable openedFilesTable;
	protected JButton realoadButton;

	public OpenedFilesInfosPanel() {
		initComponents();
	}

	private void initComponents() {
		openedFilesTable = new JTable();
		realoadButton = new JButton("Aktualisieren");

		setLayout(new BorderLayout(5, 5));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JScrollPane(openedFilesTable), BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		south.add(realoadButton, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);
	}
}
