/*
 * Panel and modal dialog in which the user picks the print forms to use, returning the choice as a
 * GenericResponse. The constructor copies the requested forms, sorts them by their sort value and
 * builds one check box (multiple selection) or one grouped radio button (single selection) per
 * form, so selectors and forms share indexes. showDialog either auto-approves a lone form or shows
 * the dialog and blocks until it closes. buildResponse then collects the ids of the selected
 * buttons and records whether the choice was approved.
 */
package de.bravania.client.dms.session.module.dialogs;

import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.shared.communication.generic.GenericResponse;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auswahl der zu druckenden Formulare für ein DMS-Programm ("DMS::Dialogs" / showPrintFormList).
 * Antwort: {@code {"approved": true|false, "forms": [id, ...]}} in der Reihenfolge der Anzeige.
 */
public class PrintFormPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private PrintFormRequest request;
	private List<PrintFormRequest.FormEntry> forms;
	/**
	 * Same order as forms: selectors.get(i) belongs to forms.get(i), which buildResponse relies
	 * on.
	 */
	private List<AbstractButton> selectors = new ArrayList<AbstractButton>();
	/**
	 * Set only by the print button or the auto-approve path; closing the dialog any other way
	 * leaves it false.
	 */
	private boolean approved = false;

	public PrintFormPane(DMSSession dmsSession, PrintFormRequest request) {
		this.request = request;
		this.forms = new ArrayList<PrintFormRequest.FormEntry>(request.getForms());
		// Sorting a copy leaves the request's own list alone; with sort values 20 and 10 the form
		// with 10 is shown and reported first.
		Collections.sort(forms, new Comparator<PrintFormRequest.FormEntry>() {
			@Override
			public int compare(PrintFormRequest.FormEntry o1, PrintFormRequest.FormEntry o2) {
				return Integer.compare(o1.getSort(), o2.getSort());
			}
		});

		JPanel list = new JPanel(new MigLayout("wrap 1, insets 5"));
		ButtonGroup group = new ButtonGroup();
		for (PrintFormRequest.FormEntry form : forms) {
			AbstractButton selector;
			if (request.isMultipleSelection()) {
				selector = new JCheckBox(form.getName());
			} else {
				selector = new JRadioButton(form.getName());
				group.add(selector);
			}
			// In a ButtonGroup, selecting a radio button deselects the previous one, so when
			// several forms are preselected only the last one stays selected.
			selector.setSelected(form.isSelected());
			selectors.add(selector);
			list.add(selector);
		}
		// Single selection always starts with one button chosen: if no form was preselected, the
		// first one is.
		if (!request.isMultipleSelection() && group.getSelection() == null && !selectors.isEmpty()) {
			selectors.get(0).setSelected(true);
		}

		setLayout(new MigLayout("fill, insets 0", "[grow,fill]", "[grow,fill]"));
		add(new JScrollPane(list));
	}

	/**
	 * Zeigt den Dialog modal an und liefert die Auswahl
	 */
	public GenericResponse showDialog() {
		// With exactly one form and auto-approve set, no dialog appears and that form is returned
		// as selected and approved.
		if (request.isSingleformAutoApprove() && forms.size() == 1) {
			approved = true;
			selectors.get(0).setSelected(true);
			return buildResponse();
		}

		final StandardDialog dialog = new StandardDialog();
		ButtonPanel buttons = new ButtonPanel();
		buttons.getButton1().setVisible(true);
		buttons.getButton1().setText("Drucken");
		buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttons.getButton1().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				approved = true;
				dialog.dispose();
			}
		});
		buttons.getButton2().setVisible(true);
		buttons.getButton2().setText("Abbrechen");
		buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		buttons.getButton2().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		dialog.setTitle(request.getTitle());
		dialog.setHeaderTitle(request.getTitle());
		dialog.setMainComponent(this);
		dialog.setButtonPanel(buttons);
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setAlwaysOnTop(true);
		// The dialog is application-modal, so this call blocks until a button or Escape disposes
		// it.
		dialog.setVisible(true);

		return buildResponse();
	}

	private GenericResponse buildResponse() {
		JSONObject response = new JSONObject();
		JSONArray selected = new JSONArray();
		// Without approval the forms array stays empty, giving {"approved": false, "forms": []}.
		if (approved) {
			for (int i = 0; i < forms.size(); i++) {
				if (selectors.get(i).isSelected()) {
					selected.put(forms.get(i).getId());
				}
			}
		}
		response.put("approved", approved);
		response.put("forms", selected);
		return new GenericResponse(response);
	}
}
