// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VINEquipment {

	protected FieldString avNumberDat;
	protected FieldString shortName;

	public FieldString getAvNumberDat() {
		return avNumberDat;
	}

	public void setAvNumberDat(FieldString value) {
		this.avNumberDat = value;
	}

	public FieldString getShortName() {
		return shortName;
	}

	public void setShortName(FieldString value) {
		this.shortName = value;
	}
}
