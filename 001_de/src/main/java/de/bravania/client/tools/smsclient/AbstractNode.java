/*
 * Base tree node for the SMS text-block tree. It stores the display text as the node's user object
 * and adds an id and a system flag, both fixed at construction.
 */
package de.bravania.client.tools.smsclient;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Knoten im Baum der SMS-Textbausteine. System-Knoten sind nicht veränderbar.
 */
public abstract class AbstractNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private int id;
	private boolean system;

	public AbstractNode(int id, String text, boolean system) {
		// The text becomes the user object, so the default toString of the tree node, and with it
		// the JTree label, shows this text.
		super(text);
		this.id = id;
		this.system = system;
	}

	public int getId() {
		return id;
	}

	/**
	 * There is no setter, so a node keeps its system flag for life.
	 */
	public boolean isSystem() {
		return system;
	}
}
