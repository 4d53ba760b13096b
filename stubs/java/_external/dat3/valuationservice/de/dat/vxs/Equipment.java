// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.valuationservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Equipment {

	protected EquipSequence seriesEquipment;
	protected EquipSequence specialEquipment;
	protected EquipSequence additionalEquipment;
	protected EquipSequence deselectedSeriesEquipment;

	public EquipSequence getSeriesEquipment() {
		return seriesEquipment;
	}

	public void setSeriesEquipment(EquipSequence value) {
		this.seriesEquipment = value;
	}

	public EquipSequence getSpecialEquipment() {
		return specialEquipment;
	}

	public void setSpecialEquipment(EquipSequence value) {
		this.specialEquipment = value;
	}

	public EquipSequence getAdditionalEquipment() {
		return additionalEquipment;
	}

	public void setAdditionalEquipment(EquipSequence value) {
		this.additionalEquipment = value;
	}

	public EquipSequence getDeselectedSeriesEquipment() {
		return deselectedSeriesEquipment;
	}

	public void setDeselectedSeriesEquipment(EquipSequence value) {
		this.deselectedSeriesEquipment = value;
	}
}
