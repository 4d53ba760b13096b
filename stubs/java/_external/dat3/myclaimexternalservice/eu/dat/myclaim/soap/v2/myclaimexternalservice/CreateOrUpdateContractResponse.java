// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CreateOrUpdateContractResponse {

	@XmlElement(name = "return")
	protected Long _return;

	public Long getReturn() {
		return _return;
	}

	public void setReturn(Long value) {
		this._return = value;
	}
}
