/*
 * Checked exception for DAT3 failures. The SOAP-fault constructor keeps the fault code and actor,
 * and getMessage adds them; the other constructors leave both null.
 */
package de.bravania.client.dms.tools.dat3;

import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

public class DAT3Exception extends Exception {

	private String faultCode;
	private String faultActor;



	public DAT3Exception(SOAPFaultException e) {
		super(e.getFault().getFaultString(), e);
		
		SOAPFault fault = e.getFault();
		faultCode = fault.getFaultCode();
		faultActor = fault.getFaultActor();
	}
	
	@Override
	public String getMessage() {
		// Only the SOAP-fault constructor sets faultCode, so only those exceptions get the "code:
		// text (actor)" form.
		if(faultCode!=null) {
			return faultCode+": "+super.getMessage() + " (" +faultActor+")";
		}
		return super.getMessage();
	}

	public DAT3Exception() {
		super();
	}

	public DAT3Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public DAT3Exception(String message) {
		super(message);
	}

	public DAT3Exception(Throwable cause) {
		super(cause);
	}
	
	

}
