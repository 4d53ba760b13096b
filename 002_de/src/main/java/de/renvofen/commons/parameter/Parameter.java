package de.renvofen.commons.parameter;

/**
 * Ein benannter Parameter (<code>--name wert1 wert2</code>) mit null bis mehreren Werten
 */
public interface Parameter {

	String getName();

	/**
	 * @return der erste Wert oder null
	 */
	String getValue();

	String[] getValues();
}
