// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ContractOverview {

	protected long contractId;
	protected String claimType;
	protected Long statusId;
	protected String statusName;
	protected String networkType;
	protected String name;
	protected String vin;
	protected String licenseNumber;
	protected String vehicleName;
	protected Date created;
	protected Date lastChange;

	public long getContractId() {
		return contractId;
	}

	public void setContractId(long value) {
		this.contractId = value;
	}

	public String getClaimType() {
		return claimType;
	}

	public void setClaimType(String value) {
		this.claimType = value;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long value) {
		this.statusId = value;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String value) {
		this.statusName = value;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String value) {
		this.networkType = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		this.vin = value;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public void setLicenseNumber(String value) {
		this.licenseNumber = value;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String value) {
		this.vehicleName = value;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date value) {
		this.created = value;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public void setLastChange(Date value) {
		this.lastChange = value;
	}
}
