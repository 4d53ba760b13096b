// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConstructionTimePeriod {

	protected Integer constructionTimeMin;
	protected Integer constructionTimeMax;

	public Integer getConstructionTimeMin() {
		return constructionTimeMin;
	}

	public void setConstructionTimeMin(Integer value) {
		this.constructionTimeMin = value;
	}

	public Integer getConstructionTimeMax() {
		return constructionTimeMax;
	}

	public void setConstructionTimeMax(Integer value) {
		this.constructionTimeMax = value;
	}
}
