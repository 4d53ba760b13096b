// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.valuationservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EquipmentPosition {

	protected FieldInteger datEquipmentId;
	protected FieldString description;

	public FieldInteger getDatEquipmentId() {
		return datEquipmentId;
	}

	public void setDatEquipmentId(FieldInteger value) {
		this.datEquipmentId = value;
	}

	public FieldString getDescription() {
		return description;
	}

	public void setDescription(FieldString value) {
		this.description = value;
	}
}
