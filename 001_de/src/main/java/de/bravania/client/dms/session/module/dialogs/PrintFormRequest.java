/*
 * Turns the parameters of a print-form request into typed values: a title, two selection flags and
 * an ordered list of form entries. parse is the only way to build one; it fills defaults for
 * optional keys and turns any JSON error into a GenericException after logging the request.
 */
package de.bravania.client.dms.session.module.dialogs;

import de.bravania.share.JSONUtils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintFormRequest {
	public static class FormEntry {
		public enum FormType { ETIKETT, BARCODE, LISTE, RECHNUNG, FORMUAR, BRIEF }
		
		private String id;
		private String name;
		
		private int sort;
		private boolean selected;
		private FormType type;
		
		/**
		 * id and name are required, and getString throws JSONException when either is missing;
		 * sort defaults to 0, selected to false and type to LISTE.
		 */
		private FormEntry(JSONObject params) {
			this.id = params.getString("id");
			this.name = params.getString("name");
			
			this.sort = JSONUtils.getInt(params, "sort", 0);
			this.selected = JSONUtils.getBoolean(params, "selected", false);
			// The type text is upper-cased before lookup, so "barcode" becomes BARCODE; a name
			// outside the six constants makes valueOf throw IllegalArgumentException.
			this.type = FormType.valueOf(JSONUtils.getString(params, "type", "LISTE").toUpperCase());
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public int getSort() {
			return sort;
		}
		public void setSort(int sort) {
			this.sort = sort;
		}
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public FormType getType() {
			return type;
		}
		public void setType(FormType type) {
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
	public static PrintFormRequest parse(GenericRequest genericRequest) throws GenericException {
		PrintFormRequest request = new PrintFormRequest();

		JSONObject params = genericRequest.getParams();
		try {
			request.multipleSelection = JSONUtils.getBoolean(params, "multipleSelection", false);
			request.singleformAutoApprove = JSONUtils.getBoolean(params, "singleformAutoApprove", false);
			request.title = JSONUtils.getString(params, "title", "Formularauswahl");
			
			// forms is required: a missing or non-array value throws JSONException and lands in
			// the catch below. Entries keep their array order.
			JSONArray formsArray = params.getJSONArray("forms");
			for (int i=0; i<formsArray.length(); i++) {
				request.forms.add(new FormEntry(formsArray.getJSONObject(i)));
			}
		}
		catch (JSONException e) {
			logger.error("Fehler beim Parsen der Anfrage", e);
			// The whole request is logged, indented by two spaces, to show what failed to parse.
			logger.error(genericRequest.toJSON().toString(2));
			throw new GenericException("Parameterfehler", e);
		}
		
		return request;
	}
	
	private static Logger logger = Logger.getLogger(PrintFormRequest.class);

	private boolean multipleSelection;
	private boolean singleformAutoApprove;
	private List<FormEntry> forms = new ArrayList<>();
	private String title;
	
	private PrintFormRequest() {	
	}
	
	public boolean isMultipleSelection() {
		return multipleSelection;
	}
	
	public boolean isSingleformAutoApprove() {
		return singleformAutoApprove;
	}

	/**
	 * Returns the field itself, so a caller's changes to the list are seen by later readers.
	 */
	public List<FormEntry> getForms() {
		return forms;
	}

	public String getTitle() {
		return title;
	}
}
