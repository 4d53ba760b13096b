// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice;

import _external.dat3.valuationservice.de.dat.vxs.Dossier;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CreateValuationResponse {

	@XmlElement(name = "VXS")
	protected CreateValuationResponse.VXS vxs;

	public CreateValuationResponse.VXS getVXS() {
		return vxs;
	}

	public void setVXS(CreateValuationResponse.VXS value) {
		this.vxs = value;
	}

	@XmlType(name = "")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class VXS {

		protected List<Dossier> dossier;

		public List<Dossier> getDossier() {
			if (dossier == null) {
				dossier = new ArrayList<>();
			}
			return dossier;
		}
	}
}
