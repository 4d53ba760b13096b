package de.bravania.client.dms.tools.ford.vlm;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.log4j.Logger;

/**
 * Zeigt die Ergebnisse des Ford VLM; der Zugriff erfolgt mit dem über den {@link BearerTokenRequestor} angeforderten Token
 */
@SuppressWarnings("serial")
public class VLMPane extends JPanel {

	static Logger logger = Logger.getLogger(VLMPane.class);

	private final BearerTokenRequestor tokenRequestor = new Requestor();
	private final ResultDataTableModel model = new ResultDataTableModel();

	public VLMPane() {
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	/**
	 * Liefert den gültigen Token, bei Bedarf wird er erneuert
	 */
	public BearerToken getBearerToken(String ifmAccessToken) throws BearerTokenException {
		return tokenRequestor.requestBearerToken(ifmAccessToken);
	}

	public void setResultData(List<ResultData> data) {
		model.setData(data);
	}
}
