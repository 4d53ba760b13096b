/*
 * Callbacks for an asynchronous remote call, matched to the call by its identifier. One reports
 * returned data, and two overloads separate service errors from communication errors.
 */
package de.pridanex.api.comm;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;

/**
 * Rückmeldung eines asynchronen Aufrufs einer entfernten Service-Methode.
 */
public interface AsyncRecallListener {

	void remoteMethodInvocationFinished(Object identifier, byte[] data);

	void remoteMethodInvocationFailed(Object identifier, ServiceException serviceException);

	void remoteMethodInvocationFailed(Object identifier, RemoteException remoteException);
}
