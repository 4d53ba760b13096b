// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.valuationservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Dossier {

	protected FieldString3 country;
	protected FieldString5 language;
	protected FieldString3 currency;
	protected FieldString name;
	protected FieldInteger dossierId;
	protected Vehicle vehicle;
	protected TradingData tradingData;

	public FieldString3 getCountry() {
		return country;
	}

	public void setCountry(FieldString3 value) {
		this.country = value;
	}

	public FieldString5 getLanguage() {
		return language;
	}

	public void setLanguage(FieldString5 value) {
		this.language = value;
	}

	public FieldString3 getCurrency() {
		return currency;
	}

	public void setCurrency(FieldString3 value) {
		this.currency = value;
	}

	public FieldString getName() {
		return name;
	}

	public void setName(FieldString value) {
		this.name = value;
	}

	public FieldInteger getDossierId() {
		return dossierId;
	}

	public void setDossierId(FieldInteger value) {
		this.dossierId = value;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public void setVehicle(Vehicle value) {
		this.vehicle = value;
	}

	public TradingData getTradingData() {
		return tradingData;
	}

	public void setTradingData(TradingData value) {
		this.tradingData = value;
	}
}
