/*
 * Part of the BRAVANIA server stand-in (see StandinServer): base class of its services.
 */
package de.bravania.stubs.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * A service of the stand-in: name given to the constructor, methods declared with {@link #method}. Every call is
 * logged. Unknown method: ServiceException -10; request that does not parse: ServiceException -20.
 */
public abstract class StandinService implements Service {

	protected static final Logger logger = Logger.getLogger("de.bravania.stubs.server");

	/** Parses the request bytes, e.g. <code>LoginRequest::parseFrom</code>. */
	public interface RequestParser<R extends Message> {
		R parse(byte[] data) throws InvalidProtocolBufferException;
	}

	/** Handles a request; returns the response message or null (empty answer). */
	public interface Handler<R extends Message> {
		Message handle(ConnectionSession session, R request) throws ServiceException;
	}

	private static class Method<R extends Message> {
		final ServiceMethod description;
		final RequestParser<R> parser;
		final Handler<R> handler;

		Method(ServiceMethod description, RequestParser<R> parser, Handler<R> handler) {
			this.description = description;
			this.parser = parser;
			this.handler = handler;
		}

		byte[] call(ConnectionSession session, byte[] data) throws ServiceException, InvalidProtocolBufferException {
			R request = parser.parse(data == null ? new byte[0] : data);
			logger.info(session + " -> " + description.getName() + "(" + TextFormat.shortDebugString(request) + ")");
			Message response = handler.handle(session, request);
			return response == null ? null : response.toByteArray();
		}
	}

	private final String serviceName;
	private final Map<Short, Method<?>> methods = new LinkedHashMap<Short, Method<?>>();
	private StandinServer server;

	protected StandinService(String serviceName) {
		this.serviceName = serviceName;
	}

	/** Declares a method of this service. */
	protected <R extends Message> void method(int id, String name, String description, RequestParser<R> parser, Handler<R> handler) {
		methods.put((short) id, new Method<R>(new ServiceMethod(id, name, description), parser, handler));
	}

	/** Reads a JSON data file of the stand-in, writing the sample first if the file does not exist. */
	static JSONObject loadDataFile(File file, Supplier<JSONObject> sample) throws IOException {
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), sample.get().toString(2).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** Called once when the stand-in starts, before clients connect: load data files etc. */
	protected void init(StandinServer server) throws Exception {
	}

	/** Called when the stand-in stops. */
	protected void shutdown() {
	}

	final void attach(StandinServer server) throws Exception {
		this.server = server;
		init(server);
	}

	public StandinServer getServer() {
		return server;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public ServiceMethod[] getServiceMethods() {
		List<ServiceMethod> list = new ArrayList<ServiceMethod>();
		for (Method<?> m : methods.values()) {
			list.add(m.description);
		}
		return list.toArray(new ServiceMethod[0]);
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message)
			throws ServiceException {
		Method<?> method = methods.get(targetMethod);
		if (method == null) {
			logger.warn(session + " -> " + serviceName + ": unknown method " + targetMethod);
			throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
		}
		try {
			return method.call(session, message.getData());
		} catch (InvalidProtocolBufferException e) {
			throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
		} catch (ServiceException e) {
			logger.info(session + " <- " + serviceName + "." + method.description.getName() + ": error " + e.getCode() + " " + e.getMessage());
			throw e;
		}
	}
}
