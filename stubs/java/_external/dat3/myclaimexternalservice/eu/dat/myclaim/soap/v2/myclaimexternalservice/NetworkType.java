// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "networkType")
@XmlEnum
public enum NetworkType {

	DAT, ANIA, DEALER, FLEET, INSURANCE;

	public String value() {
		return name();
	}

	public static NetworkType fromValue(String v) {
		return valueOf(v);
	}
}
