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
public class GetVehicleIdentificationByVinResponse {

	@XmlElement(name = "VXS")
	protected GetVehicleIdentificationByVinResponse.VXS vxs;

	public GetVehicleIdentificationByVinResponse.VXS getVXS() {
		return vxs;
	}

	public void setVXS(GetVehicleIdentificationByVinResponse.VXS value) {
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
