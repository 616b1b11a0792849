/*
 * Describes one device by its address byte, its name, its description and a table of command info
 * keyed by byte. Devices sort by name and print as the name followed by the hex address.
 */
package com.telmevo.mdbcontroller.objects.devices;

import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo;

import java.util.HashMap;

public class DeviceInfo implements Comparable {

	byte address;
	String name;
	String description;
	HashMap<Byte, CommandInfo> commands = new HashMap<Byte, CommandInfo>();

	public DeviceInfo(byte address, String name, String description, HashMap<Byte, CommandInfo> commands) {
		this.address = address;
		this.name = name;
		this.description = description;
		// The caller's map is stored by reference, replacing the empty map from the field
		// initializer.
		this.commands = commands;
	}

	public byte getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public HashMap<Byte, CommandInfo> getCommands() {
		return commands;
	}

	@Override
	public String toString() {
		return getName() + " (" + Utils.byteToHex(address) + ")";
	}

	@Override
	public int compareTo(Object o) {
		// The argument is cast to DeviceInfo, so comparing with any other type throws
		// ClassCastException. Names are compared with String.compareTo, which is case-sensitive.
		DeviceInfo inf = (DeviceInfo) o;

		return name.compareTo(inf.getName());
	}

}
