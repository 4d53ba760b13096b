/*
 * Holds one named parameter and its values in the order they were added. getValue gives the first
 * value, or null when none were added, and toString renders the parameter as --name followed by
 * the value list.
 */
package de.renvofen.commons;

import de.renvofen.commons.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;

class ParameterImpl implements Parameter {

	private final String name;
	private final List<String> values = new ArrayList<String>();

	ParameterImpl(String name) {
		this.name = name;
	}

	void addValue(String value) {
		values.add(value);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	@Override
	public String[] getValues() {
		return values.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return "--" + name + " " + values;
	}
}
