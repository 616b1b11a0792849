/*
 * Wraps a byte array as a non-negative big-endian integer; sign bits are ignored.
 */
package com.telmevo.mdbcontroller.objects.datatypes.text;

import java.math.BigInteger;

public class BigShort {

	public BigInteger value;

	public BigShort(byte[] bytes) {
		value = new BigInteger(1, bytes);
	}
}
