/*
 * Layout-only panel: a table of connected users fills the centre, and below it three license
 * totals with their captions sit on the left and a reload button on the right. Nothing here fills
 * the table or labels or attaches a listener to the button; that has to be done through the
 * protected fields.
 */
package de.bravania.client.dms.session.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Formular: Liste der angemeldeten Benutzer mit Lizenzsummen.
 */
public class ConnectedUserInfosPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected so code outside this class can fill and wire these components after initComponents
	 * has created them.
	 */
	protected JTable connectedUsersTable;
	protected JLabel sumLicenses;
	protected JLabel sumUsedLicenses;
	protected JLabel sumFreeLicenses;
	protected JButton realoadButton;

	public ConnectedUserInfosPanel() {
		initComponents();
	}

	private void initComponents() {
		connectedUsersTable = new JTable();
		sumLicenses = new JLabel();
		sumUsedLicenses = new JLabel();
		sumFreeLicenses = new JLabel();
		realoadButton = new JButton("Aktualisieren");

		setLayout(new BorderLayout(5, 5));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JScrollPane(connectedUsersTable), BorderLayout.CENTER);

		JPanel summary = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		summary.add(new JLabel("Lizenzierte Arbeitsplätze:"));
		summary.add(sumLicenses);
		summary.add(new JLabel("Belegt:"));
		summary.add(sumUsedLicenses);
		summary.add(new JLabel("Frei:"));
		summary.add(sumFreeLicenses);

		JPanel south = new JPanel(new BorderLayout());
		south.add(summary, BorderLayout.CENTER);
		south.add(realoadButton, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);
	}
}
