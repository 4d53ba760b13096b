// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;

import _external.dat3.vehicleselectionservice.de.dat.vxs.Vehicle;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps one Vehicle inside a nested VXS holder, bound to the element named VXS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GetVehicleDataResponse {

	@XmlElement(name = "VXS")
	protected GetVehicleDataResponse.VXS vxs;

	public GetVehicleDataResponse.VXS getVXS() {
		return vxs;
	}

	public void setVXS(GetVehicleDataResponse.VXS value) {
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
