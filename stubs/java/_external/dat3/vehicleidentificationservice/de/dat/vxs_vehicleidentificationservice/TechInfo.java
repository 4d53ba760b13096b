// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds technical vehicle data in nullable fields that JAXB binds directly through field access,
 * each with a plain getter and setter.
 */
@XmlRootElement(name = "TechInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class TechInfo {

	protected Integer powerKw;
	protected Integer powerHp;
	protected Integer capacity;
	protected Integer numberOfDoors;
	protected Integer numberOfSeats;
	protected String fuelMethod;
	protected String structureType;

	public Integer getPowerKw() {
		return powerKw;
	}

	public void setPowerKw(Integer value) {
		this.powerKw = value;
	}

	public Integer getPowerHp() {
		return powerHp;
	}

	public void setPowerHp(Integer value) {
		this.powerHp = value;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public void setCapacity(Integer value) {
		this.capacity = value;
	}

	public Integer getNumberOfDoors() {
		return numberOfDoors;
	}

	public void setNumberOfDoors(Integer value) {
		this.numberOfDoors = value;
	}

	public Integer getNumberOfSeats() {
		return numberOfSeats;
	}

	public void setNumberOfSeats(Integer value) {
		this.numberOfSeats = value;
	}

	public String getFuelMethod() {
		return fuelMethod;
	}

	public void setFuelMethod(String value) {
		this.fuelMethod = value;
	}

	public String getStructureType() {
		return structureType;
	}

	public void setStructureType(String value) {
		this.structureType = value;
	}
}
