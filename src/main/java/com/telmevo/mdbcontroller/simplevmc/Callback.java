/*
 * Declares the callback through which a peripheral reply reaches its caller.
 */
package com.telmevo.mdbcontroller.simplevmc;

public interface Callback {
	public void run(byte type, byte[] raw);
}
