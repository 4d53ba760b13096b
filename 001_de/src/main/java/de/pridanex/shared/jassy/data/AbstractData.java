package de.pridanex.shared.jassy.data;

import de.pridanex.shared.jassy.jpa.Column;
import de.pridanex.shared.jassy.jpa.Id;
import de.pridanex.shared.jassy.jpa.JSONColumn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class that maps JSONColumn-annotated getters and their setters to and from a JSONObject by
 * reflection.
 */
public abstract class AbstractData {

	/** logger for Abstract class */
	protected static final Logger logger = Logger.getLogger(Fahrzeug.class);

	/** Company Id */
	protected int firma;

	/** Raw data of this object */
	protected String rawdata;

	/**
	 * Constructor for JSONIFyable Abstract class
	 */
	public AbstractData() {}

	/**
	 * Constructor for JSONIFyable Abstract class with default parameter
	 * firma
	 * 
	 * @param firma
	 *            company id
	 */
	public AbstractData(final int firma) {
		this.firma = firma;
	}

	/**
	 * Constructor for JSONIFyable Abstract class with default parameter
	 * firma and prefilled values
	 * 
	 * @param firma
	 *            company id
	 * @param jsonObject
	 *            JSON Object to import
	 */
	public AbstractData(final int firma, final JSONObject jsonObject) {
		this.firma = firma;
		importJSON(jsonObject);
	}

	/**
	 * Constructor for JSONIFyable Abstract class with default values in a
	 * JSONObject
	 * 
	 * @param jsonObject
	 *            JSON Object to import
	 */
	public AbstractData(final JSONObject jsonObject) {
		importJSON(jsonObject);
	}

	/**
	 * Takes all fields which found the appropriate getter and contains the
	 * annotation for JSON import and where the setter later is to set
	 * 
	 * @param jsonObject
	 *            JSON Object to import
	 */
	public final void importJSON(final JSONObject jsonObject) {
		// The raw input is kept before any field is mapped, so it stays complete even if some
		// fields fail to import.
		rawdata = jsonObject.toString();
		String fieldName = null;
		Method setter = null;
		JSONColumn jsonField = null;

		// Reflection and instantiation failures are caught outside the loop and end the whole
		// import; fields set before that keep their values. Per-field JSON and date errors are
		// caught inside and only skip that field.
		try {
			// Attach all fields to object
			for (Method getter : getClass().getMethods()) {
				jsonField = getter.getAnnotation(JSONColumn.class);

				try {
					// Only public no-argument getters with a non-void return type and a JSONColumn
					// annotation take part.
					if (getter.getName().startsWith("get") && getter.getReturnType() != void.class && getter.getParameterTypes().length == 0 && jsonField != null) {
						// getDeclaredMethod searches only the runtime class, so the setter must be
						// declared there and take exactly the getter's return type. Otherwise the
						// field is skipped.
						setter = getClass().getDeclaredMethod("set" + getter.getName().substring(3), getter.getReturnType());
						fieldName = jsonField.name();
						// If no name is set, we use the getter name without the
						// 'get' with prependelt lower chased first character.
						// e.g. getPartnerId -> partnerId
						if ("".equals(fieldName)) {
							fieldName = Character.toLowerCase(getter.getName().charAt(3)) + getter.getName().substring(4);
						}

						// Value to map has to be present and non-null to be
						// attached
						if (jsonObject.has(fieldName) && jsonObject.get(fieldName) != JSONObject.NULL) {
							if (getter.getReturnType() == String.class) {
								setter.invoke(this, jsonObject.getString(fieldName));
							}
							else if (getter.getReturnType() == Integer.class || getter.getReturnType() == int.class) {
								setter.invoke(this, jsonObject.getInt(fieldName));
							}
							else if (getter.getReturnType() == BigDecimal.class) {
								// The number is read as a double, so BigDecimal.valueOf(0.1) gives
								// 0.1 and not the binary expansion.
								setter.invoke(this, BigDecimal.valueOf(jsonObject.getDouble(fieldName)));
							}
							else if (getter.getReturnType() == Date.class && !"".equals(jsonField.format())) {
								SimpleDateFormat f = new SimpleDateFormat(jsonField.format());
								setter.invoke(this, f.parse(jsonObject.getString(fieldName)));
							}
						}
					}
					// Support an deep JSON mapping when the field
					// is a object deriving from AbstractData
					else if (getter.getName().startsWith("get") && getter.getReturnType().getGenericSuperclass() == AbstractData.class && getter.getParameterTypes().length == 0) {
						setter = getClass().getDeclaredMethod("set" + getter.getName().substring(3), getter.getReturnType());
						fieldName = Character.toLowerCase(getter.getName().charAt(3)) + getter.getName().substring(4);

						// Value to map has to be present and non-null to be
						// attached
						if (jsonObject.has(fieldName) && jsonObject.get(fieldName) != JSONObject.NULL) {
							try {
								JSONObject subJsonObject = jsonObject.getJSONObject(fieldName);
								// This needs a public no-argument constructor. The nested object
								// does not receive this object's firma.
								AbstractData subAbstractData = (AbstractData) getter.getReturnType().newInstance();
								subAbstractData.importJSON(subJsonObject);
								setter.invoke(this, subAbstractData);
							}
							catch (JSONException e) {
								// Do not fail when object is no JSONObject
							}
						}
					}
				}
				catch(NoSuchMethodException e) {
					// Ignore, when there is no setter to write the value
					// in field
				}
				catch(JSONException e) {
					// Skip this field and continue with the remaining ones
					logger.warn("Could not import field " + fieldName, e);
				}
				catch(ParseException e) {
					// Skip this field and continue with the remaining ones
					logger.warn("Could not import field " + fieldName, e);
				}
			}
		}
		catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch(InvocationTargetException e) {
			e.printStackTrace();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		catch(InstantiationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hook for implementing classes to convert some data; empty by default
	 */
	protected void importJSONObject() {}

	/**
	 * Uses reflection to fetch all fields which having the
	 * annotation @JSONColumn
	 * 
	 * @return JSONObject with the exported fields
	 */
	public final JSONObject exportJSON() {
		return exportJSON(false);
	}

	/**
	 * Uses reflection to fetch all fields which having the
	 * annotation @JSONColumn, including nested AbstractData objects
	 * 
	 * @return JSONObject with the exported fields
	 */
	public final JSONObject exportDeepJSON() {
		return exportJSON(true);
	}

	/**
	 * Export follows the same type rules as import. Null values are left out, not written as JSON
	 * null, and BigDecimal is written as a double.
	 */
	private JSONObject exportJSON(final boolean deep) {
		JSONObject jsonObject = new JSONObject();

		String fieldName = null;
		JSONColumn field = null;
		Object value = null;

		try {
			for (Method m : getClass().getMethods()) {
				field = m.getAnnotation(JSONColumn.class);

				if (m.getName().startsWith("get") && m.getReturnType() != void.class && m.getParameterTypes().length == 0 && field != null) {
					fieldName = field.name();
					if ("".equals(fieldName)) {
						fieldName = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
					}
					value = m.invoke(this);
					if (value != null) {
						if (m.getReturnType() == String.class) {
							jsonObject.put(fieldName, (String) value);
						}
						else if (m.getReturnType() == Integer.class || m.getReturnType() == int.class) {
							jsonObject.put(fieldName, (Integer) value);
						}
						else if (m.getReturnType() == BigDecimal.class) {
							jsonObject.put(fieldName, ((BigDecimal) value).doubleValue());
						}
						else if (m.getReturnType() == Date.class && !"".equals(field.format())) {
							SimpleDateFormat f = new SimpleDateFormat(field.format());
							jsonObject.put(fieldName, f.format((Date) value));
						}
					}
				}
				else if (deep && m.getName().startsWith("get") && m.getReturnType().getGenericSuperclass() == AbstractData.class && m.getParameterTypes().length == 0) {
					fieldName = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
					// Unset nested objects are skipped
					AbstractData ad = (AbstractData) m.invoke(this);
					if (ad != null) {
						jsonObject.put(fieldName, ad.exportDeepJSON());
					}
				}
				fieldName = null;
			}

		}
		catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch(InvocationTargetException e) {
			e.printStackTrace();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		// This uses the flat export, so nested objects do not appear.
		return exportJSON().toString();
	}

	public String getRawdata() {
		return rawdata;
	}

	public void setRawdata(String rawData) {
		this.rawdata = rawData;
	}

	/**
	 * This getter has no JSONColumn, so firma is never read from or written to JSON by the mapping
	 * above.
	 */
	@Column
	@Id
	public int getFirma() {
		return firma;
	}

	public void setFirma(final int firma) {
		this.firma = firma;
	}

}
