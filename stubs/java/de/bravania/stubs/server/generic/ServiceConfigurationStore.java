/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's
 * configuration behind core/getConfiguration, core/setConfiguration and core/rebootServer. The server's properties
 * are kept in <data>/config/server.properties, each service's in <data>/config/<serviceId>.properties.
 * setConfiguration checks every key of the new configuration against the parameters of the matching
 * ConfigurationParameter interface (boolean and number defaults, ports, times HH:mm) and answers "resultEntries"
 * per key: -1 a refused value (nothing is saved then), 1 saved but a restart is needed, 0 saved and active.
 * Used by the target "core" (CoreTarget) for these three methods.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.config.Parameter;
import de.bravania.shared.config.ServerConfigurationParameter;
import de.bravania.shared.service.GlobalServiceIDs;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceConfigurationStore {

	private static final Logger logger = Logger.getLogger(ServiceConfigurationStore.class);

	private static final Map<String, Class<?>> PARAMETERS = new HashMap<String, Class<?>>();

	static {
		PARAMETERS.put(GlobalServiceIDs.I101, de.bravania.shared.service.individual.i101.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M006, de.bravania.shared.service.manufacturer.psa.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M012, de.bravania.shared.service.manufacturer.ford.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M015, de.bravania.shared.service.manufacturer.hyundai.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M017, de.bravania.shared.service.manufacturer.jlr.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M044, de.bravania.shared.service.manufacturer.toyota.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M101, de.bravania.shared.service.manufacturer.ag.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M103, de.bravania.shared.service.manufacturer.snapon.ConfigurationParameter.class);
		PARAMETERS.put(GlobalServiceIDs.M105, de.bravania.shared.service.manufacturer.triumphadler.ConfigurationParameter.class);
	}

	/** Keys of the server configuration that only take effect after a restart. */
	private static final Pattern RESTART_KEYS = Pattern.compile("(httpserver\\.|communication\\.|db\\.|logger\\.server|http\\.proxy).*");

	private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d");

	private static final Map<File, ServiceConfigurationStore> stores = new HashMap<File, ServiceConfigurationStore>();

	/** The store of the stand-in's data folder (one per folder). */
	public static synchronized ServiceConfigurationStore forDataDir(File dataDir) {
		return stores.computeIfAbsent(dataDir.getAbsoluteFile(), ServiceConfigurationStore::new);
	}

	private final File dir;

	private ServiceConfigurationStore(File dataDir) {
		this.dir = new File(dataDir, "config");
	}

	/** core/getConfiguration: {"config": properties text} of the server or of params.serviceId */
	public synchronized JSONObject getConfiguration(JSONObject params) throws GenericException {
		Properties props = load(serviceId(params));
		StringWriter writer = new StringWriter();
		try {
			props.store(writer, null);
		} catch (IOException e) {
			throw new GenericException(e);
		}
		return new JSONObject().put("config", writer.toString());
	}

	/** core/setConfiguration: checks and saves the "config" of the server or of params.serviceId */
	public synchronized JSONObject setConfiguration(JSONObject params) throws GenericException {
		if (!params.has("config")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "config");
		}
		String serviceId = serviceId(params);
		Properties newProps = new Properties();
		try {
			newProps.load(new StringReader(params.getString("config")));
		} catch (IOException | IllegalArgumentException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Konfiguration nicht lesbar: " + e.getMessage());
		}
		Properties oldProps = load(serviceId);
		Map<Pattern, String> defaults = defaults(serviceId == null ? ServerConfigurationParameter.class : PARAMETERS.get(serviceId));

		JSONArray results = new JSONArray();
		boolean refused = false;
		TreeSet<String> keys = new TreeSet<String>(newProps.stringPropertyNames());
		keys.addAll(oldProps.stringPropertyNames());
		for (String key : keys) {
			String value = newProps.getProperty(key);
			JSONObject entry = new JSONObject().put("key", key);
			String message = value == null ? null : check(key, value, defaults);
			if (message != null) {
				refused = true;
				entry.put("result", -1).put("message", message);
			} else if (serviceId == null && RESTART_KEYS.matcher(key).matches() && !String.valueOf(value).equals(String.valueOf(oldProps.getProperty(key)))) {
				entry.put("result", 1);
			} else {
				entry.put("result", 0);
			}
			results.put(entry);
		}
		if (!refused) {
			save(serviceId, newProps);
		}
		return new JSONObject().put("resultEntries", results);
	}

	/** core/rebootServer: the stand-in only records the request */
	public JSONObject rebootServer(JSONObject params) {
		logger.info("Neustart angefordert: " + params.optString("reason"));
		return new JSONObject().put("reboot", "recorded");
	}

	/** The saved configuration of the server (serviceId null) or of a service. */
	public synchronized Properties load(String serviceId) throws GenericException {
		Properties props = new Properties();
		File file = file(serviceId);
		if (file.exists()) {
			try (Reader in = new FileReader(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new GenericException(e);
			}
		}
		return props;
	}

	private void save(String serviceId, Properties props) throws GenericException {
		dir.mkdirs();
		try (Writer out = new FileWriter(file(serviceId))) {
			props.store(out, serviceId == null ? "Server" : "Service " + serviceId);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	private File file(String serviceId) {
		return new File(dir, (serviceId == null ? "server" : serviceId) + ".properties");
	}

	private static String serviceId(JSONObject params) throws GenericException {
		if (!params.has("serviceId") || params.isNull("serviceId")) {
			return null;
		}
		String serviceId = params.getString("serviceId");
		if (!serviceId.matches("[A-Z]\\d{3}")) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültige Service-ID " + serviceId);
		}
		return serviceId;
	}

	/** key pattern ("company[{company}]" for any company) -> default value of the parameter class */
	private static Map<Pattern, String> defaults(Class<?> parameters) {
		Map<Pattern, String> result = new HashMap<Pattern, String>();
		if (parameters == null) {
			return result;
		}
		for (Field field : parameters.getFields()) {
			Parameter parameter = field.getAnnotation(Parameter.class);
			if (parameter == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
				continue;
			}
			try {
				String key = (String) field.get(null);
				String regex = Pattern.quote(key).replace("{company}", "\\E\\d+\\Q");
				result.put(Pattern.compile(regex), parameter.defaultValue());
			} catch (IllegalAccessException e) {
				// nicht lesbar: ohne Prüfung
			}
		}
		return result;
	}

	/** @return why the value is refused, or null */
	static String check(String key, String value, Map<Pattern, String> defaults) {
		String def = null;
		for (Map.Entry<Pattern, String> e : defaults.entrySet()) {
			if (e.getKey().matcher(key).matches()) {
				def = e.getValue();
			}
		}
		if ("true".equals(def) || "false".equals(def)) {
			if (!"true".equals(value) && !"false".equals(value)) {
				return "Nur true oder false erlaubt";
			}
		} else if (def != null && def.matches("\\d+") && !value.matches("\\d+")) {
			return "Nur ganze Zahlen erlaubt";
		} else if (def != null && def.matches("\\[[\\d,\\s]*\\]") && !value.matches("\\[[\\d,\\s]*\\]")) {
			return "Nur eine Liste von Zahlen erlaubt";
		} else if (def != null && TIME.matcher(def).matches() && !TIME.matcher(value).matches()) {
			return "Nur Uhrzeiten (HH:mm) erlaubt";
		}
		if (key.endsWith("port") || key.endsWith(".ports") || key.endsWith(".ssl") || key.endsWith("-port")) {
			for (String port : value.replaceAll("[\\[\\]\\s]", "").split(",")) {
				if (port.isEmpty()) {
					continue;
				}
				if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
					return "Ungültiger Port " + port;
				}
			}
		}
		return null;
	}
}
