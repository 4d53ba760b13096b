// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public Dossier createDossier() {
		return new Dossier();
	}

	public Vehicle createVehicle() {
		return new Vehicle();
	}

	public Address createAddress() {
		return new Address();
	}

	public TradingData createTradingData() {
		return new TradingData();
	}

	public RegistrationData createRegistrationData() {
		return new RegistrationData();
	}

	public Equipment createEquipment() {
		return new Equipment();
	}

	public EquipSequence createEquipSequence() {
		return new EquipSequence();
	}

	public EquipmentPosition createEquipmentPosition() {
		return new EquipmentPosition();
	}

	public FieldString createFieldString() {
		return new FieldString();
	}

	public FieldString3 createFieldString3() {
		return new FieldString3();
	}

	public FieldString5 createFieldString5() {
		return new FieldString5();
	}

	public FieldString15 createFieldString15() {
		return new FieldString15();
	}

	public FieldString17 createFieldString17() {
		return new FieldString17();
	}

	public FieldString30 createFieldString30() {
		return new FieldString30();
	}

	public FieldInteger createFieldInteger() {
		return new FieldInteger();
	}

	public FieldDate createFieldDate() {
		return new FieldDate();
	}

	public Vehicle.KbaNumbersN createVehicleKbaNumbersN() {
		return new Vehicle.KbaNumbersN();
	}
}
