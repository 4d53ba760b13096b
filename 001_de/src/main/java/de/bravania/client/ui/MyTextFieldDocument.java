/*
 * Caps a plain text document at maxLength characters by cutting each insert down to the room that
 * is left.
 */
package de.bravania.client.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Dokument, das höchstens maxLength Zeichen aufnimmt.
 */
public class MyTextFieldDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private final int maxLength;

	public MyTextFieldDocument(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null)
			return;
		// e.g. maxLength 10 with 8 characters present: pasting "abcde" inserts "ab". At or over
		// the limit nothing is inserted.
		int free = maxLength - getLength();
		if (free <= 0)
			return;
		super.insertString(offs, str.length() > free ? str.substring(0, free) : str, a);
	}
}
