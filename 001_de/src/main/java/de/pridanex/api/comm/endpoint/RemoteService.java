/*
 * Name and ID of a service at the other end of the connection, with no setters. It is printed as
 * "name (id)".
 */
package de.pridanex.api.comm.endpoint;

/**
 * Ein Dienst der Gegenstelle (Name und ID aus deren Dienstliste).
 */
public class RemoteService {

	private String serviceName;
	private short remoteServiceId;

	public RemoteService(String serviceName, short remoteServiceId) {
		this.serviceName = serviceName;
		this.remoteServiceId = remoteServiceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public short getRemoteServiceId() {
		return remoteServiceId;
	}

	@Override
	public String toString() {
		return serviceName + " (" + remoteServiceId + ")";
	}
}
