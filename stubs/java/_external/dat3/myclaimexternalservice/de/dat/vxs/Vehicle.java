// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Vehicle {

	protected FieldString15 datECode;
	protected FieldString17 vehicleIdentNumber;
	protected FieldString5 container;
	protected FieldInteger constructionTime;
	protected FieldDate initialRegistration;
	protected FieldInteger mileageEstimated;
	protected FieldInteger mileageOdometer;
	protected Vehicle.KbaNumbersN kbaNumbersN;
	protected RegistrationData registrationData;
	protected Equipment equipment;

	public FieldString15 getDatECode() {
		return datECode;
	}

	public void setDatECode(FieldString15 value) {
		this.datECode = value;
	}

	public FieldString17 getVehicleIdentNumber() {
		return vehicleIdentNumber;
	}

	public void setVehicleIdentNumber(FieldString17 value) {
		this.vehicleIdentNumber = value;
	}

	public FieldString5 getContainer() {
		return container;
	}

	public void setContainer(FieldString5 value) {
		this.container = value;
	}

	public FieldInteger getConstructionTime() {
		return constructionTime;
	}

	public void setConstructionTime(FieldInteger value) {
		this.constructionTime = value;
	}

	public FieldDate getInitialRegistration() {
		return initialRegistration;
	}

	public void setInitialRegistration(FieldDate value) {
		this.initialRegistration = value;
	}

	public FieldInteger getMileageEstimated() {
		return mileageEstimated;
	}

	public void setMileageEstimated(FieldInteger value) {
		this.mileageEstimated = value;
	}

	public FieldInteger getMileageOdometer() {
		return mileageOdometer;
	}

	public void setMileageOdometer(FieldInteger value) {
		this.mileageOdometer = value;
	}

	public Vehicle.KbaNumbersN getKbaNumbersN() {
		return kbaNumbersN;
	}

	public void setKbaNumbersN(Vehicle.KbaNumbersN value) {
		this.kbaNumbersN = value;
	}

	public RegistrationData getRegistrationData() {
		return registrationData;
	}

	public void setRegistrationData(RegistrationData value) {
		this.registrationData = value;
	}

	public Equipment getEquipment() {
		return equipment;
	}

	public void setEquipment(Equipment value) {
		this.equipment = value;
	}

	@XmlType(name = "")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class KbaNumbersN {

		protected List<String> kbaNumber;

		public List<String> getKbaNumber() {
			if (kbaNumber == null) {
				kbaNumber = new ArrayList<>();
			}
			return kbaNumber;
		}
	}
}
