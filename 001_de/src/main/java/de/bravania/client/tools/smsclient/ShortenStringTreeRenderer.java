/*
 * Renders tree cells as one line cut to at most 40 characters, and shows the full text as a
 * tooltip only when it had to be cut.
 */
package de.bravania.client.tools.smsclient;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Zeigt lange Textbausteine gekürzt und einzeilig an, der ganze Text steht im Tooltip.
 */
public class ShortenStringTreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final int MAX_LENGTH = 40;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		String text = String.valueOf(value).replace('\n', ' ');
		// A 50-character text becomes its first 37 characters plus "...", 40 in total; a text of
		// exactly 40 characters stays whole.
		String shortText = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH - 3) + "..." : text;
		// The leaf flag passed on is whether the value is a PresetNode, not the tree's own leaf
		// argument, so the icon follows the node type.
		super.getTreeCellRendererComponent(tree, shortText, sel, expanded, value instanceof PresetNode, row, hasFocus);
		// A null tooltip clears the tooltip left from an earlier cell, since the same renderer
		// component paints every row.
		setToolTipText(text.equals(shortText) ? null : text);
		return this;
	}
}
