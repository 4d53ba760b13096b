/*
 * Holds an endpoint's local services, its transfer endpoints by ID, an optional message injector
 * and identity service, and an executor for incoming messages. setCommEngine installs a
 * ProtocolCoreService as service 0 at the head of the list, and addLocalService gives the other
 * services ascending IDs from 1. enqueueMessage wraps each incoming message in a
 * ProcessMessageTask and runs it on the executor.
 */
package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.LocalService;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.protocolCore.ProtocolCoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Protokoll-Schicht eines Endpunkts: die lokalen Dienste (0 = ProtocollCore, die übrigen ab 1 in der Reihenfolge der
 * Anmeldung), die TransferEndpoints und die Bearbeitung eingehender Anfragen in einem Thread-Pool.
 */
public class ProtocolServer {

	private static Logger logger = Logger.getLogger(ProtocolServer.class);

	private CommEngine commEngine;
	/**
	 * A CopyOnWriteArrayList lets lookups iterate without locking while registrations change the
	 * list. Each loop runs over a snapshot, so removing an element inside a loop does not throw
	 * ConcurrentModificationException.
	 */
	private final List<LocalService> localServices = new CopyOnWriteArrayList<LocalService>();
	/**
	 * Keyed by transfer endpoint ID; adding a second endpoint with the same ID replaces the first.
	 */
	private final Map<Integer, TransferEndpoint> transferEndpoints = new ConcurrentHashMap<Integer, TransferEndpoint>();
	private final ExecutorService executor;
	private InflowMessageInjector inflowMessageInjector;
	private UserIdentityService userIdentityService;
	/**
	 * The next ID handed out by addLocalService. It only ever increases, so IDs of removed
	 * services are not reused.
	 */
	private short nextServiceId = 1;

	public ProtocolServer() {
		// The default executor is a cached thread pool, which creates threads as needed and reuses
		// idle ones.
		this(Executors.newCachedThreadPool());
	}

	public ProtocolServer(ExecutorService executor) {
		this.executor = executor;
	}

	public CommEngine getCommEngine() {
		return commEngine;
	}

	/** Ordnet die Engine zu und meldet den Dienst ProtocollCore (ID 0) für sie an. */
	public synchronized void setCommEngine(CommEngine commEngine) {
		this.commEngine = commEngine;
		// Removes any existing service 0, so repeated calls leave one ProtocolCoreService at index
		// 0, bound to the latest engine.
		for (LocalService localService : localServices) {
			if (localService.getServiceId() == 0) {
				localServices.remove(localService);
			}
		}
		localServices.add(0, new LocalService((short) 0, new ProtocolCoreService(commEngine, this)));
	}

	public synchronized LocalService addLocalService(Service service) {
		// IDs start at 1 because 0 belongs to the core service: the first registration gets 1, the
		// second gets 2.
		LocalService localService = new LocalService(nextServiceId++, service);
		localServices.add(localService);
		logger.debug("Dienst angemeldet: " + service.getServiceName() + " (" + localService.getServiceId() + ")");
		return localService;
	}

	public synchronized void removeLocalService(Service service) {
		for (LocalService localService : localServices) {
			if (localService.getService() == service) {
				// Compares by identity, so every entry for this exact Service instance is removed,
				// and equal but distinct instances stay.
				localServices.remove(localService);
			}
		}
	}

	public LocalService getLocalService(short serviceId) {
		for (LocalService localService : localServices) {
			// Linear search that returns the first match or null.
			if (localService.getServiceId() == serviceId) return localService;
		}
		return null;
	}

	public LocalService getLocalService(String serviceName) {
		for (LocalService localService : localServices) {
			// The name match is exact and case-sensitive; when two services share a name, the one
			// earliest in the list wins.
			if (localService.getService().getServiceName().equals(serviceName)) return localService;
		}
		return null;
	}

	public List<LocalService> getLocalServices() {
		// Returns a copy, so changes by the caller don't reach the registry.
		return new ArrayList<LocalService>(localServices);
	}

	public void addTransferEndpoint(TransferEndpoint endpoint) {
		transferEndpoints.put(endpoint.getTransferEndpointId(), endpoint);
	}

	public void removeTransferEndpoint(TransferEndpoint endpoint) {
		transferEndpoints.remove(endpoint.getTransferEndpointId());
	}

	public TransferEndpoint getTransferEndpoint(int transferEndpointId) {
		return transferEndpoints.get(transferEndpointId);
	}

	public InflowMessageInjector getInflowMessageInjector() {
		return inflowMessageInjector;
	}

	public void setInflowMessageInjector(InflowMessageInjector inflowMessageInjector) {
		this.inflowMessageInjector = inflowMessageInjector;
	}

	public UserIdentityService getUserIdentityService() {
		return userIdentityService;
	}

	public void setUserIdentityService(UserIdentityService userIdentityService) {
		this.userIdentityService = userIdentityService;
	}

	/** Übergibt eine eingegangene Anfrage dem zuständigen Dienst (in einem Thread des Pools). */
	public void enqueueMessage(InflowMessage message) {
		// Returns at once, and the message is processed on a pool thread. Order between messages
		// is therefore not guaranteed.
		executor.execute(new ProcessMessageTask(this, message));
	}

	public void shutdown() {
		// Stops the executor from accepting new tasks; tasks already submitted still run.
		executor.shutdown();
	}
}
