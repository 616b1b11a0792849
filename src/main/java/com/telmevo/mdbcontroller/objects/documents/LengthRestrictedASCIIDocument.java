/*
 * Swing text model that drops any insert that is null, contains a non-ASCII character, or would
 * exceed limit characters.
 */
package com.telmevo.mdbcontroller.objects.documents;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LengthRestrictedASCIIDocument extends PlainDocument {
	int limit;

	public LengthRestrictedASCIIDocument(int limit) {
		this.limit = limit;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		// The whole string is rejected, never truncated. The long cast keeps the sum from
		// overflowing int.
		if (str == null || !str.matches("\\p{ASCII}*") || (long) getLength() + str.length() > limit)
			return;
		super.insertString(offs, str, a);
	}
}
