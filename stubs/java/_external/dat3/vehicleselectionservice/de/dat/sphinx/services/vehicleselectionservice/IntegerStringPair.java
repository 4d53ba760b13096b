// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso(BaseModelResult.class)
@XmlAccessorType(XmlAccessType.FIELD)
public class IntegerStringPair {

	protected int key;
	protected String value;

	public int getKey() {
		return key;
	}

	public void setKey(int value) {
		this.key = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
