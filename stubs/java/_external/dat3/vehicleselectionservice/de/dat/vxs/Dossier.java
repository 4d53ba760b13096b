// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.vxs;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Dossier {

	@XmlAnyElement
	protected List<Object> content;

	public List<Object> getContent() {
		if (content == null) {
			content = new ArrayList<>();
		}
		return content;
	}
}
