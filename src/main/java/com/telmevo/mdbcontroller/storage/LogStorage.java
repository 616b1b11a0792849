/*
 * Writes messages as text to a shared PrintWriter, flushing after every line. setFile opens a file
 * for appending, and writeToFile rewrites a file from a list of messages. write, writeHex and
 * writeCsv each format one message. The importers in this package check and clear the log flag
 * around an import.
 */
package com.telmevo.mdbcontroller.storage;

import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandManager;
import com.telmevo.mdbcontroller.objects.commands.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

public class LogStorage {
	/**
	 * When true, the importers in this package set it false and call Main.stopLogger before
	 * replaying a file.
	 */
	public static boolean log;
	/**
	 * Used by every write method, which need setFile or writeToFile to have opened it first.
	 */
	public static PrintWriter pw;

	public static File file;
	public static boolean hex;
	public static boolean defaultFile;

	public static void setFile(File file) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			LogStorage.file = file;

			// The previous writer is closed before switching, and the new one appends to existing
			// content.
			if (pw != null)
				pw.close();
			pw = new PrintWriter(new FileOutputStream(file, true));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeToFile(List<Message> messages, File file, boolean hex) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			LogStorage.hex = hex;
			LogStorage.file = file;

			// PrintWriter(File) truncates the file, so its content is replaced; every message goes
			// through write, and the hex argument is only stored in LogStorage.hex.
			pw = new PrintWriter(file);

			for (Message m : messages) {
				write(m);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeHex(Message m) {
		pw.print("[" + m.getNiceTimestamp() + "] ");
		if (m.getDirection() == Message.DIR_IN) {
			pw.print("<- ");
		} else {
			pw.print("-> ");
		}
		// Handshakes and messages without raw data print their command text, and all others print
		// their bytes through Utils.byteArrayToString.
		if (m.getCommand() == CommandManager.ACK || m.getCommand() == CommandManager.NAK || m.getCommand() == CommandManager.RET || m.getRawData() == null) {
			pw.print(m.getTextCommand());
			pw.println();
		} else {
			pw.print(Utils.byteArrayToString(m.getRawData()));
			pw.println();
		}
		pw.flush();
	}

	public static void writeCsvHeader() {
		// Column order must match the fields that writeCsv prints.
		pw.println("Raw timestamp,Timestamp,Device address,Device name,Command,Direction,Options,Errors,Raw data");
	}

	public static void writeCsv(Message m) {
		pw.print(m.getTimestamp() + ",");
		pw.print(m.getNiceTimestamp() + ",");
		pw.print((m.getDevice() == null ? "" : Utils.byteToHex(m.getDevice().getAddress())) + ",");
		pw.print((m.getTextDevice() == null ? "" : m.getTextDevice()) + ",");
		pw.print((m.getTextCommand() == null ? "" : m.getTextCommand()) + ",");
		if (m.getDirection() == Message.DIR_IN) {
			pw.print("IN,");
		} else {
			pw.print("OUT,");
		}
		// Only options are quoted, with embedded quotes doubled as CSV requires; an empty or null
		// error leaves its column empty, and raw data is the last column with no trailing comma.
		pw.print("\"" + m.getPlainTextOptions().replace("\"", "\"\"") + "\",");
		if (m.getError() == null || m.getError().length() == 0) {
			pw.print(",");
		} else {
			pw.print(m.getError() + ",");
		}
		if (m.getRawData() == null || m.getRawData().length == 0) {
			pw.print("");
		} else {
			pw.print(Utils.byteArrayToString(m.getRawData()));
		}
		pw.println();
		pw.flush();
	}

	public static void write(Message m) {
		// Fills the Main.textLogFormat template; each replace swaps every occurrence of its
		// placeholder in this order, so text inserted by one step is scanned by later steps.
		// Example: "%directionSymbol% %command%" for an IN message becomes "<- " plus its command
		// text.
		String str = Main.textLogFormat.replace("%rawTimestamp%", "" + m.getTimestamp());
		str = str.replace("%timestamp%", m.getNiceTimestamp());
		str = str.replace("%deviceAddress%", m.getDevice() == null ? "" : Utils.byteToHex(m.getDevice().getAddress()));
		str = str.replace("%deviceName%", m.getTextDevice() == null ? "" : m.getTextDevice());
		str = str.replace("%command%", m.getTextCommand() == null ? "" : m.getTextCommand());
		str = str.replace("%directionText%", m.getDirection() == Message.DIR_IN ? "IN" : "OUT");
		str = str.replace("%directionSymbol%", m.getDirection() == Message.DIR_IN ? "<-" : "->");
		str = str.replace("%options%", m.getPlainTextOptions() == null ? "" : m.getPlainTextOptions());
		str = str.replace("%errors%", m.getError() == null ? "" : m.getError());
		str = str.replace("%rawData%", m.getRawData() == null ? "" : Utils.byteArrayToString(m.getRawData()));
		pw.println(str);
		pw.flush();
	}
}
