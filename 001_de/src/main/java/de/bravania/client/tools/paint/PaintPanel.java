/*
 * Builds the paint tool's form: a row of tool and setting controls above a scroll pane that holds
 * the drawing area. The constructor creates and lays out every component, and the getters hand
 * them out. The class attaches no listeners itself, so callers must wire every button, the colour
 * label and the spinner. The six drawing-mode toggles share one button group, so at most one mode
 * is active at a time.
 */
package de.bravania.client.tools.paint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/**
 * Formular des Malwerkzeugs: Werkzeugleiste (Verschieben, Auswahl, Stifte, Zoom, Farbe, Stiftgröße) und Zeichenfläche.
 */
public class PaintPanel extends JPanel {

	public PaintPanel() {
		// Must run before any getter is used; until then every component field is null.
		initComponents();
	}

	/**
	 * The scroll pane is added empty; whatever it shows is set by the caller through this getter.
	 */
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	public JToggleButton getMoveButton() {
		return moveButton;
	}

	public JToggleButton getSelectionButton() {
		return selectionButton;
	}

	public JToggleButton getFreehandButton() {
		return freehandButton;
	}

	public JToggleButton getLineButton() {
		return lineButton;
	}

	public JToggleButton getRectangleButton() {
		return rectangleButton;
	}

	public JToggleButton getEllipseButton() {
		return ellipseButton;
	}

	public JButton getZoomInButton() {
		return zoomInButton;
	}

	public JButton getZoomOutButton() {
		return zoomOutButton;
	}

	public JLabel getColorLabel() {
		return colorLabel;
	}

	public JSpinner getPencilSizeSpinner() {
		return pencilSizeSpinner;
	}

	private JPanel toolBar;
	private JToggleButton moveButton;
	private JToggleButton selectionButton;
	private JToggleButton freehandButton;
	private JToggleButton lineButton;
	private JToggleButton rectangleButton;
	private JToggleButton ellipseButton;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JLabel label1;
	private JLabel colorLabel;
	private JLabel label2;
	private JSpinner pencilSizeSpinner;
	private JScrollPane scrollPane;

	/**
	 * Creates every component first and then configures and adds them, so each field is non-null
	 * once the constructor returns.
	 */
	private void initComponents() {
		toolBar = new JPanel();
		moveButton = new JToggleButton();
		selectionButton = new JToggleButton();
		freehandButton = new JToggleButton();
		lineButton = new JToggleButton();
		rectangleButton = new JToggleButton();
		ellipseButton = new JToggleButton();
		zoomInButton = new JButton();
		zoomOutButton = new JButton();
		label1 = new JLabel();
		colorLabel = new JLabel();
		label2 = new JLabel();
		pencilSizeSpinner = new JSpinner();
		scrollPane = new JScrollPane();

		//======== this ========
		setLayout(new BorderLayout(5, 5));

		//======== toolBar ========
		{
			// Left-aligned flow with 4 px horizontal and 2 px vertical gaps; controls wrap to a
			// new row when the panel is narrow.
			toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 2));

			moveButton.setText("Verschieben");
			toolBar.add(moveButton);
			selectionButton.setText("Auswahl");
			toolBar.add(selectionButton);
			freehandButton.setText("Freihand");
			toolBar.add(freehandButton);
			lineButton.setText("Linie");
			toolBar.add(lineButton);
			rectangleButton.setText("Rechteck");
			toolBar.add(rectangleButton);
			ellipseButton.setText("Ellipse");
			toolBar.add(ellipseButton);
			// The zoom buttons are plain JButtons outside the button group, so a click on them
			// does not change the selected tool.
			zoomInButton.setText("Vergrößern");
			toolBar.add(zoomInButton);
			zoomOutButton.setText("Verkleinern");
			toolBar.add(zoomOutButton);

			label1.setText("Farbe");
			toolBar.add(label1);
			// A JLabel is transparent by default, so without setOpaque(true) the background colour
			// that shows the current colour would not be painted.
			colorLabel.setOpaque(true);
			colorLabel.setBackground(Color.BLACK);
			colorLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			// The label has no text, so this preferred size is what keeps it visible as a 20 x 20
			// swatch.
			colorLabel.setPreferredSize(new Dimension(20, 20));
			colorLabel.setToolTipText("Farbe wählen");
			toolBar.add(colorLabel);

			label2.setText("Stiftgröße");
			toolBar.add(label2);
			// Initial size 1, allowed range 1 to 50 in steps of 1; values outside the range are
			// rejected by the model.
			pencilSizeSpinner.setModel(new SpinnerNumberModel(1, 1, 50, 1));
			toolBar.add(pencilSizeSpinner);
		}
		add(toolBar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);

		//---- buttonGroup ----
		ButtonGroup buttonGroup = new ButtonGroup();
		// No toggle is selected at first; once one is chosen, selecting another clears it, but the
		// group never lets the user clear them all.
		buttonGroup.add(moveButton);
		buttonGroup.add(selectionButton);
		buttonGroup.add(freehandButton);
		buttonGroup.add(lineButton);
		buttonGroup.add(rectangleButton);
		buttonGroup.add(ellipseButton);
	}
}
