// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice;

import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GetVehicleIdentificationResponse {

	@XmlElement(name = "VXS")
	protected GetVehicleIdentificationResponse.VXS vxs;

	public GetVehicleIdentificationResponse.VXS getVXS() {
		return vxs;
	}

	public void setVXS(GetVehicleIdentificationResponse.VXS value) {
		this.vxs = value;
	}

	@XmlType(name = "")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class VXS {

		protected Vehicle vehicle;

		public Vehicle getVehicle() {
			return vehicle;
		}

		public void setVehicle(Vehicle value) {
			this.vehicle = value;
		}
	}
}
