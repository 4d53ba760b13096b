/*
 * Tree node for a group of text blocks; it can hold children and always shows as a folder.
 */
package de.bravania.client.tools.smsclient;

/**
 * Eine Gruppe von Textbausteinen.
 */
public class GroupNode extends AbstractNode {

	private static final long serialVersionUID = 1L;

	public GroupNode(int id, String name) {
		// Groups created without the flag are not system groups.
		this(id, name, false);
	}

	public GroupNode(int id, String name, boolean system) {
		super(id, name, system);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}
}
