/*
 * Holds a string in a public value field that is set by the constructor.
 */
package com.telmevo.mdbcontroller.objects.datatypes.text;

public class TwoChar {

	public String value;

	public TwoChar(String value) {
		this.value = value;
	}
}
