// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice;

import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GetVehicleIdentificationByKbaResponse {

	@XmlElement(name = "VXS")
	protected GetVehicleIdentificationByKbaResponse.VXS vxs;

	public GetVehicleIdentificationByKbaResponse.VXS getVXS() {
		return vxs;
	}

	public void setVXS(GetVehicleIdentificationByKbaResponse.VXS value) {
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
