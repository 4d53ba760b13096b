// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class BaseModelResult extends IntegerStringPair {

	protected String kbaTypeApproval;

	public String getKbaTypeApproval() {
		return kbaTypeApproval;
	}

	public void setKbaTypeApproval(String value) {
		this.kbaTypeApproval = value;
	}
}
