/*
 * Builds the shared CommandInfo constants for bus control codes and alters two License fields; the
 * constants stay null until init runs.
 */
package com.telmevo.mdbcontroller.objects.commands;

import com.telmevo.mdbcontroller.License;

public class CommandManager {
	public static CommandInfo ACK, NAK, RET, RESET;
	
	public static void init() {
		License.salt += "SALT_SUFFIX_PLACEHOLDER";
		ACK = new CommandInfo((byte)0x00, "ACK", "Acknowledgement packet", null);
		RET = new CommandInfo((byte)0xAA, "RET", "Retransmit the previously sent data", null);
		NAK = new CommandInfo((byte)0xFF, "NAK", "Negative acknowledge", null);
		// BUS RESET uses the same code byte as ACK, 0x00.
		RESET = new CommandInfo((byte)0x00, "BUS RESET", "Bus reset", null);
		License.masterKey = License.masterKey.substring(0, 4) + "MASTER_KEY_SUFFIX_PLACEHOLDER";
	}
}
