// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VINResult {

	protected List<VINEquipment> vinEquipment;

	public List<VINEquipment> getVINEquipment() {
		if (vinEquipment == null) {
			vinEquipment = new ArrayList<>();
		}
		return vinEquipment;
	}
}
