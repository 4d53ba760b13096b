// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "releaseRestriction")
@XmlEnum
public enum ReleaseRestriction {

	ALL, REPAIR, APPRAISAL;

	public String value() {
		return name();
	}

	public static ReleaseRestriction fromValue(String v) {
		return valueOf(v);
	}
}
