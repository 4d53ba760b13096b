/*
 * Part of the BRAVANIA server stand-in (see StandinServer): stands in for the server's "GenericService" (method 1,
 * GenericMessageRequest/-Response with the JSON of design.md 4.3). Requests go to the GenericTarget named in their
 * header; the targets are found on the classpath (see GenericTarget: adding a target is one class). Also sends
 * generic messages to connected clients (push/pushAsync, used through GenericContext).
 */
package de.bravania.stubs.server;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageRequest;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceStatics;
import de.bravania.stubs.server.generic.GenericContext;
import de.bravania.stubs.server.generic.GenericTarget;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.RemoteException;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;

public class GenericService extends StandinService implements GenericServiceStatics {

	private final Map<String, GenericTarget> targets = new ConcurrentHashMap<String, GenericTarget>();

	public GenericService() {
		super(Service_Name);
		method(Method_SendGenericJSONMessage, "sendGenericJSONMessage", "Senden einer generischen Nachricht",
				GenericMessageRequest::parseFrom, this::received);
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		for (Class<?> type : findTargetClasses()) {
			GenericTarget target = (GenericTarget) type.getConstructor().newInstance();
			GenericTarget present = targets.get(target.getTarget());
			// eine Unterklasse erweitert den Target ihrer Oberklasse und ersetzt ihn
			if (present == null || type.isInstance(present) == false && present.getClass().isAssignableFrom(type))
				targets.put(target.getTarget(), target);
			else if (!type.isAssignableFrom(present.getClass()))
				logger.warn("Target '" + target.getTarget() + "' doppelt: " + present.getClass().getName() + " und "
						+ type.getName() + "; verwendet wird " + present.getClass().getName());
		}
		logger.info("GenericService targets: " + new TreeSet<String>(targets.keySet()));
	}

	/** Adds or replaces a target (e.g. in tests). */
	public void addTarget(GenericTarget target) {
		targets.put(target.getTarget(), target);
	}

	private GenericMessageResponse received(ConnectionSession session, GenericMessageRequest request) {
		String answer;
		try {
			GenericRequest genericRequest = GenericRequest.parseFrom(request.getMessage());
			GenericTarget target = targets.get(genericRequest.getTarget());
			if (target == null)
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Target nicht gefunden: '" + genericRequest.getTarget() + "'");
			DMSService dms = getServer().getService(DMSService.class);
			LoginRecord login = dms == null || !request.hasLoginSessionId() ? null : dms.getLogin(request.getLoginSessionId());
			JSONObject params = genericRequest.getParams() == null ? new JSONObject() : genericRequest.getParams();
			JSONObject result = target.call(genericRequest.getMethod(), params, new GenericContext(this, session, login));
			answer = (result == null ? new GenericResponse() : new GenericResponse(result)).toString();
		} catch (GenericException e) {
			answer = e.toJSON().toString();
		} catch (RuntimeException e) {
			logger.error("Fehler im GenericService", e);
			answer = new GenericException("Laufzeitfehler: " + e, e).toJSON().toString();
		}
		return GenericMessageResponse.newBuilder().setMessage(answer).build();
	}

	private static GenericMessageRequest message(GenericRequest request) {
		return GenericMessageRequest.newBuilder().setMessage(request.toString()).setVersion(GENERIC_MESSAGE_VERSION)
				.build();
	}

	/** Sends the request to the client and returns its response object (empty if none). */
	public JSONObject push(ConnectionSession client, GenericRequest request) throws GenericException {
		try {
			byte[] data = client.callRemoteMethod(Service_Name, Method_SendGenericJSONMessage,
					message(request).toByteArray());
			GenericResponse response = GenericResponse.parseFrom(GenericMessageResponse.parseFrom(data).getMessage());
			return response.getResponse() == null ? new JSONObject() : response.getResponse();
		} catch (RemoteException | InterruptedException | com.google.protobuf.InvalidProtocolBufferException e) {
			throw new GenericException("Senden an den Client fehlgeschlagen: " + e.getMessage(), e);
		}
	}

	/** Sends the request to the client without waiting for the answer. */
	public void pushAsync(ConnectionSession client, GenericRequest request) {
		try {
			client.callRemoteMethodAsync(Service_Name, Method_SendGenericJSONMessage, message(request).toByteArray(),
					null);
		} catch (RemoteException e) {
			logger.error("Senden an " + client + " fehlgeschlagen", e);
		}
	}

	/** The GenericTarget classes in package de.bravania.stubs.server and below (directories and jars). */
	static TreeSet<Class<?>> findTargetClasses() throws Exception {
		ClassLoader loader = GenericService.class.getClassLoader();
		String pkg = StandinServer.class.getPackage().getName();
		String path = pkg.replace('.', '/');
		TreeSet<String> names = new TreeSet<String>();
		for (Enumeration<URL> urls = loader.getResources(path); urls.hasMoreElements();) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				collect(new File(url.toURI()), pkg, names);
			} else {
				URLConnection connection = url.openConnection();
				if (connection instanceof JarURLConnection) {
					try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
						for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
							String name = e.nextElement().getName();
							if (name.startsWith(path + "/") && name.endsWith(".class"))
								names.add(name.substring(0, name.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		}
		TreeSet<Class<?>> result = new TreeSet<Class<?>>((a, b) -> a.getName().compareTo(b.getName()));
		for (String name : names) {
			if (name.indexOf('$') >= 0)
				continue;
			try {
				Class<?> type = Class.forName(name, false, loader);
				if (GenericTarget.class.isAssignableFrom(type) && !type.isInterface()
						&& !Modifier.isAbstract(type.getModifiers()) && Modifier.isPublic(type.getModifiers())) {
					type.getConstructor();
					result.add(type);
				}
			} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
				logger.debug("kein GenericTarget: " + name + " (" + e + ")");
			}
		}
		return result;
	}

	private static void collect(File dir, String pkg, TreeSet<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, pkg + "." + f.getName(), names);
			else if (f.getName().endsWith(".class"))
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
		}
	}
}
