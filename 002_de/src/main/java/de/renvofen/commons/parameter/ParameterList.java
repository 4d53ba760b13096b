package de.renvofen.commons.parameter;

/**
 * Liste benannter Parameter (siehe {@link de.renvofen.commons.Utils#parseParameter(String)})
 */
public interface ParameterList {

	boolean containsParameter(String name);

	/**
	 * @return der erste Parameter des Namens oder null
	 */
	Parameter getParameter(String name);

	/**
	 * @return der erste Wert des ersten Parameters des Namens oder null
	 */
	String getParameterValue(String name);

	/**
	 * @return alle Parameter des Namens (ein Name darf mehrfach vorkommen), leer wenn es keinen gibt
	 */
	Parameter[] getParameters(String name);

	/**
	 * @return true, wenn jeder genannte Parameter vorhanden ist und einen nicht leeren Wert hat
	 */
	boolean notEmpty(String... names);

	void addParameter(Parameter parameter);
}
