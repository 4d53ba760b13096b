// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ContractDetails {

	protected long contractId;
	protected String claimType;
	protected Long statusId;
	protected Dossier dossier;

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

	public Dossier getDossier() {
		return dossier;
	}

	public void setDossier(Dossier value) {
		this.dossier = value;
	}
}
