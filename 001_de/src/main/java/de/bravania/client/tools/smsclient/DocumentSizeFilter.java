/*
 * Document filter that rejects any insert or replace that would take the document past a set
 * number of characters and beeps instead.
 */
package de.bravania.client.tools.smsclient;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Begrenzt die Anzahl der Zeichen eines Dokuments.
 */
public class DocumentSizeFilter extends DocumentFilter {

	private int maxCharacters;

	public DocumentSizeFilter(int maxCharacters) {
		this.maxCharacters = maxCharacters;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		// Treated as a replace of zero characters, so insertions and replacements are checked by
		// the same rule.
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// The new length is the current length minus the replaced part plus the new text. For
		// example, 155 characters with a limit of 160 where 3 are replaced by 10 gives 162, so the
		// whole edit is rejected rather than cut short. A null text counts as zero.
		int newLength = fb.getDocument().getLength() - length + (text == null ? 0 : text.length());
		if (newLength <= maxCharacters) {
			super.replace(fb, offset, length, text, attrs);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
