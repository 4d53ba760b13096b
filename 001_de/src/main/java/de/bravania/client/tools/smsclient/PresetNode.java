/*
 * Leaf tree node for one text block; it refuses children, unlike a group node.
 */
package de.bravania.client.tools.smsclient;

/**
 * Ein Textbaustein.
 */
public class PresetNode extends AbstractNode {

	private static final long serialVersionUID = 1L;

	public PresetNode(int id, String text) {
		// Text blocks created without the flag are not system nodes.
		this(id, text, false);
	}

	public PresetNode(int id, String text, boolean system) {
		super(id, text, system);
		// With children disallowed, the default isLeaf returns true and an insert into this node
		// throws IllegalStateException.
		setAllowsChildren(false);
	}
}
