// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.vxs;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Dossiers", namespace = "http://www.dat.de/vxs")
@XmlAccessorType(XmlAccessType.FIELD)
public class Dossiers {

	@XmlElement(name = "Dossier", namespace = "http://www.dat.de/vxs")
	protected List<Dossier> dossier;

	public List<Dossier> getDossier() {
		if (dossier == null) {
			dossier = new ArrayList<>();
		}
		return dossier;
	}
}
