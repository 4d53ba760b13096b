// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ClaimAttributes {

	protected String vin;

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		this.vin = value;
	}
}
