// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Vehicle {

	protected TechInfo techInfo;

	public TechInfo getTechInfo() {
		return techInfo;
	}

	public void setTechInfo(TechInfo value) {
		this.techInfo = value;
	}
}
