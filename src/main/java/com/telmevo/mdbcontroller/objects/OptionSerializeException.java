/*
 * A checked exception type with no extra fields or message.
 */
package com.telmevo.mdbcontroller.objects;

public class OptionSerializeException extends Exception {
	private static final long serialVersionUID = 31118519171203202L;
}
