/*
 * Swing text model that accepts only hex digits. An insert that is null, has any other character,
 * or would exceed limit characters is dropped.
 */
package com.telmevo.mdbcontroller.objects.documents;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LengthRestrictedHexDocument extends PlainDocument {
	int limit;

	public LengthRestrictedHexDocument(int limit) {
		this.limit = limit;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		// A pasted "1G" is rejected entirely, including its valid 1.
		if (str == null || !str.matches("[0-9a-fA-F]*") || getLength() + str.length() > limit)
			return;
		super.insertString(offs, str, a);
	}
}
