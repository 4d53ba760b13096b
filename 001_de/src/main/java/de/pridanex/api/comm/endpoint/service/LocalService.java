package de.pridanex.api.comm.endpoint.service;

/**
 * Ein beim {@link de.pridanex.api.comm.endpoint.ProtocolServer} angemeldeter Dienst mit seiner ID.
 */
public class LocalService {

	private short serviceId;
	private Service service;

	public LocalService(short serviceId, Service service) {
		this.serviceId = serviceId;
		this.service = service;
	}

	public short getServiceId() {
		return serviceId;
	}

	public Service getService() {
		return service;
	}
}
