package de.pridanex.api.comm.endpoint;

/**
 * Ein Transferwunsch wurde vom TransferEndpoint abgelehnt.
 */
public class RequestRejectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestRejectedException(String reason) {
		super(reason);
	}
}
