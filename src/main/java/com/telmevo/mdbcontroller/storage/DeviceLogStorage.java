/*
 * Imports a device's text log. load scans each line for an "x," record, and parse turns that
 * record into DataPack entries in the static packets list. Once the whole file is read, the list
 * is sorted and replayed into Main.parse. A record carries a hex state, a timestamp and command
 * fields, in either an older layout with a p or r direction field or a newer one where state bit 7
 * gives the direction. OUT data split over two fields is joined into one message, and logging is
 * paused during the import.
 */
package com.telmevo.mdbcontroller.storage;

import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.DataPack;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceLogStorage {
	public static File file;

	static FileInputStream fis;
	static BufferedReader br;

	/**
	 * Shared by parse and load; load clears it before reading, so replayed entries come only from
	 * the current file.
	 */
	static List<DataPack> packets = new ArrayList<DataPack>();

	public static void parse(String text) throws Exception {
		// line format: x,<state>,<timestamp>,<command parts...>
		String[] arr = text.split(",");

		if (arr.length < 4) {
			return;
		}

		if (!arr[0].equals("x")) {
			return;
		}

		// Non-digits are stripped and the value is scaled by 100, so "12a3" becomes 12300; a field
		// with no digits makes parseLong throw, which load catches for that line.
		arr[2] = arr[2].replaceAll("[^0-9]", "");
		long timestamp = Long.parseLong(arr[2]) * 100;

		// Set for every line that reaches this point, even one that later yields no packet.
		DataPack.lastMessageTimestamp = timestamp;

		// arr.length is at least 4 here, so cmdArr holds at least one field.
		String[] cmdArr = new String[arr.length - 3];
		System.arraycopy(arr, 3, cmdArr, 0, arr.length - 3);

		byte direction = -1;
		byte state = 0;
		boolean hasState = false;
		boolean newFirmware = false;
		// Old layout example: "x,05,123,r,12,34" gives cmdArr [r, 12, 34], and the command is then
		// copied to index 0.
		if (cmdArr[0].equals("p") || cmdArr[0].equals("r")) {
			// old firmware: direction given as p / r before the command
			if (cmdArr.length < 2) {
				// nothing to import
				return;
			}

			if (cmdArr[0].equals("p")) {
				direction = Message.DIR_IN;
			}

			if (cmdArr[0].equals("r")) {
				direction = Message.DIR_OUT;
			}
			state = Utils.hexStringToByteArray(arr[1], 1)[0];
			hasState = true;
			cmdArr[0] = cmdArr[1];
		} else {
			if (cmdArr.length < 1) {
				// nothing to import
				return;
			}
			newFirmware = true;
			state = Utils.hexStringToByteArray(arr[1], 1)[0];
			hasState = true;
			// bit 7 of the state gives the direction
			if (((state >> 7) & 0x01) == 1) {
				direction = Message.DIR_IN;
			} else {
				direction = Message.DIR_OUT;
			}
		}

		if (direction == -1) {
			return;
		}

		if (direction == Message.DIR_IN) { // FROM PERIPHERAL (never merged with anything else)
			String cmd1 = cmdArr[0];

			// Prefixes are tested with startsWith, so ACK, NACK, RET and RESET may carry trailing
			// text; anything else is decoded as hex, here without stripping other characters.
			if (cmd1.startsWith("ACK")) {
				packets.add(new DataPack(Message.DIR_IN, Message.ACK, timestamp, null, state, hasState));
			} else if (cmd1.startsWith("NACK")) {
				packets.add(new DataPack(Message.DIR_IN, Message.NAK, timestamp, null, state, hasState));
			} else if (cmd1.startsWith("RET")) {
				packets.add(new DataPack(Message.DIR_IN, Message.RET, timestamp, null, state, hasState));
			} else if (cmd1.startsWith("RESET")) {
				packets.add(new DataPack(Message.DIR_IN, Message.RESET, timestamp, null, state, hasState));
			} else {
				byte[] data = Utils.hexStringToByteArray(cmd1);
				packets.add(new DataPack(Message.DIR_IN, Message.NORM, timestamp, data, state, hasState));
			}
		} else if (direction == Message.DIR_OUT) { // TO PERIPHERAL
			String cmd1 = cmdArr[0];

			if (cmd1.startsWith("ACK")) {
				packets.add(new DataPack(Message.DIR_OUT, Message.ACK, timestamp, null, state, hasState));
			} else if (cmd1.startsWith("NACK")) {
				packets.add(new DataPack(Message.DIR_OUT, Message.NAK, timestamp, null, state, hasState));
			} else if (cmd1.startsWith("RET")) {
				packets.add(new DataPack(Message.DIR_OUT, Message.RET, timestamp, null, state, hasState));
			} else if (cmd1.startsWith("RESET")) {
				packets.add(new DataPack(Message.DIR_OUT, Message.RESET, timestamp, null, state, hasState));
			} else {
				// could be merged

				cmd1 = cmd1.replaceAll("[^a-fA-F0-9]", "");

				// The second part sits at index 1 in the new layout and at index 2 in the old one,
				// where index 1 still holds the command; new layout "x,05,123,12,34" gives data
				// from "1234", and cmd2 is joined unstripped.
				String cmd2 = null;
				if (newFirmware) {
					if (cmdArr.length > 1) {
						cmd2 = cmdArr[1];
					}
				} else {
					if (cmdArr.length > 2) {
						cmd2 = cmdArr[2];
					}
				}

				if (cmd2 != null) {
					Logger.log(4, "Importing, cmd1:" + cmd1 + " cmd2:" + cmd2);
					byte[] data = Utils.hexStringToByteArray(cmd1 + cmd2);
					packets.add(new DataPack(Message.DIR_OUT, Message.NORM, timestamp, data, state, hasState));
				} else {
					byte[] data = Utils.hexStringToByteArray(cmd1);
					packets.add(new DataPack(Message.DIR_OUT, Message.NORM, timestamp, data, state, hasState));
				}
			}
		}
	}

	public static boolean load(File f) throws IOException {
		file = f;
		fis = new FileInputStream(file);
		br = new BufferedReader(new InputStreamReader(fis));

		Main.clear();
		boolean log = false;
		if (LogStorage.log) {
			LogStorage.log = false;
			log = true;
			Main.stopLogger();
		}

		packets.clear();

		String line;
		while ((line = br.readLine()) != null) {
			// Text before the first "x," on a line is dropped, so lines with a prefix still parse.
			if (line.contains("x,")) {
				int index = line.indexOf("x,");
				String ln = line.substring(index);

				Logger.log(4, "DeviceLogImport", ln);

				// A line that fails is printed and skipped.
				try {
					parse(ln);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Packets are replayed in DataPack's natural order rather than in file order.
		Collections.sort(packets);
		for (DataPack pack : packets) {
			try {
				if (pack.hasState) {
					Main.parse(pack.timestamp, pack.direction, pack.type, pack.data, pack.state);
				} else {
					Main.parse(pack.timestamp, pack.direction, pack.type, pack.data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Main.resetRowHeights();
		Main.updateTable();
		if (log) {
			Main.startLogger();
		}
		return true;
	}
}
