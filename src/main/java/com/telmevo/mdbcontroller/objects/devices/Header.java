/*
 * Splits a header byte into a device part and a command part, and joins the two back into one
 * byte.
 */
package com.telmevo.mdbcontroller.objects.devices;

public class Header {

	public byte device;
	public byte command;

	public byte data;

	public Header(byte data) {
		// The top five bits give the device and the low three the command: 0x4B gives device 0x48
		// and command 0x03.
		this.device = (byte) (data & 0xF8);
		this.command = (byte) (data & 0x07);
		this.data = data;
	}

	public Header(byte device, byte cmd) {
		this.device = device;
		this.command = cmd;
		data = (byte) (device | cmd);
	}

}
