// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EquipSequence {

	protected List<EquipmentPosition> equipmentPosition;

	public List<EquipmentPosition> getEquipmentPosition() {
		if (equipmentPosition == null) {
			equipmentPosition = new ArrayList<>();
		}
		return equipmentPosition;
	}
}
