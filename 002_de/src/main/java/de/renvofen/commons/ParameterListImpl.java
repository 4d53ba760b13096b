/*
 * Keeps parameters in a list in the order they were added and answers lookups by a linear,
 * case-sensitive name match. Duplicates are kept, so single-value lookups see the first match and
 * getParameters returns every match.
 */
package de.renvofen.commons;

import de.renvofen.commons.parameter.Parameter;
import de.renvofen.commons.parameter.ParameterList;

import java.util.ArrayList;
import java.util.List;

class ParameterListImpl implements ParameterList {

	private final List<Parameter> parameters = new ArrayList<Parameter>();

	@Override
	public boolean containsParameter(String name) {
		return getParameter(name) != null;
	}

	@Override
	public Parameter getParameter(String name) {
		for (Parameter p : parameters)
			if (p.getName().equals(name))
				return p;
		return null;
	}

	@Override
	public String getParameterValue(String name) {
		Parameter p = getParameter(name);
		return p == null ? null : p.getValue();
	}

	@Override
	public Parameter[] getParameters(String name) {
		List<Parameter> found = new ArrayList<Parameter>();
		for (Parameter p : parameters)
			if (p.getName().equals(name))
				found.add(p);
		return found.toArray(new Parameter[0]);
	}

	@Override
	public boolean notEmpty(String... names) {
		for (String name : names) {
			String value = getParameterValue(name);
			// A parameter that is present but has no values counts as empty, as does one whose
			// first value is ""; with no names given, the loop is skipped and the result is true.
			if (value == null || "".equals(value))
				return false;
		}
		return true;
	}

	@Override
	public void addParameter(Parameter parameter) {
		parameters.add(parameter);
	}

	@Override
	public String toString() {
		return parameters.toString();
	}
}
