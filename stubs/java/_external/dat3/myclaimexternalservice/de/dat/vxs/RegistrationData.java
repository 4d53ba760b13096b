// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RegistrationData {

	protected FieldString30 licenseNumber;

	public FieldString30 getLicenseNumber() {
		return licenseNumber;
	}

	public void setLicenseNumber(FieldString30 value) {
		this.licenseNumber = value;
	}
}
