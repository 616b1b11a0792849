/*
 * Wraps a byte array as a non-negative big-endian integer in value; for example, the single byte
 * 0xFF gives 255.
 */
package com.telmevo.mdbcontroller.objects.datatypes.text;

import java.math.BigInteger;

public class BigLong {

	public BigInteger value;

	public BigLong(byte[] bytes) {
		value = new BigInteger(1, bytes);
	}
}
