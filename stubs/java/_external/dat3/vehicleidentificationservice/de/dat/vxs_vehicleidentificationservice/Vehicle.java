// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds an identified vehicle for JAXB: codes, names, construction period, KBA numbers, equipment,
 * VIN result and technical data. Two fields carry explicit element names and the rest are bound
 * under their field names. The nested KbaNumbersN wraps a string list that its getter creates on
 * first call, so callers add numbers to the returned list.
 */
@XmlRootElement(name = "Vehicle")
@XmlAccessorType(XmlAccessType.FIELD)
public class Vehicle {

	protected FieldString datECode;
	protected FieldString17 vehicleIdentNumber;
	protected String identificationSource;
	protected FieldString manufacturerName;
	protected FieldString baseModelName;
	protected FieldString subModelName;
	protected FieldString vehicleTypeName;
	protected FieldInteger constructionTimeFrom;
	protected FieldInteger constructionTimeTo;
	protected Vehicle.KbaNumbersN kbaNumbersN;
	@XmlElement(name = "DATECodeEquipment")
	protected EquipSequence datECodeEquipment;
	protected Equipment equipment;
	@XmlElement(name = "VINResult")
	protected VINResult vinResult;
	protected TechInfo techInfo;

	public FieldString getDatECode() {
		return datECode;
	}

	public void setDatECode(FieldString value) {
		this.datECode = value;
	}

	public FieldString17 getVehicleIdentNumber() {
		return vehicleIdentNumber;
	}

	public void setVehicleIdentNumber(FieldString17 value) {
		this.vehicleIdentNumber = value;
	}

	public String getIdentificationSource() {
		return identificationSource;
	}

	public void setIdentificationSource(String value) {
		this.identificationSource = value;
	}

	public FieldString getManufacturerName() {
		return manufacturerName;
	}

	public void setManufacturerName(FieldString value) {
		this.manufacturerName = value;
	}

	public FieldString getBaseModelName() {
		return baseModelName;
	}

	public void setBaseModelName(FieldString value) {
		this.baseModelName = value;
	}

	public FieldString getSubModelName() {
		return subModelName;
	}

	public void setSubModelName(FieldString value) {
		this.subModelName = value;
	}

	public FieldString getVehicleTypeName() {
		return vehicleTypeName;
	}

	public void setVehicleTypeName(FieldString value) {
		this.vehicleTypeName = value;
	}

	public FieldInteger getConstructionTimeFrom() {
		return constructionTimeFrom;
	}

	public void setConstructionTimeFrom(FieldInteger value) {
		this.constructionTimeFrom = value;
	}

	public FieldInteger getConstructionTimeTo() {
		return constructionTimeTo;
	}

	public void setConstructionTimeTo(FieldInteger value) {
		this.constructionTimeTo = value;
	}

	public Vehicle.KbaNumbersN getKbaNumbersN() {
		return kbaNumbersN;
	}

	public void setKbaNumbersN(Vehicle.KbaNumbersN value) {
		this.kbaNumbersN = value;
	}

	public EquipSequence getDATECodeEquipment() {
		return datECodeEquipment;
	}

	public void setDATECodeEquipment(EquipSequence value) {
		this.datECodeEquipment = value;
	}

	public Equipment getEquipment() {
		return equipment;
	}

	public void setEquipment(Equipment value) {
		this.equipment = value;
	}

	public VINResult getVINResult() {
		return vinResult;
	}

	public void setVINResult(VINResult value) {
		this.vinResult = value;
	}

	public TechInfo getTechInfo() {
		return techInfo;
	}

	public void setTechInfo(TechInfo value) {
		this.techInfo = value;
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
