/*
 * Persists preferences to mdbsniffer.conf in the working directory: colours, licences with
 * optional device names, saved commands and the text log format. loadOrCreate reads the file in a
 * versioned layout, or creates the file by saving the current values. It must run first, because
 * it sets the file that save writes. save always writes the newest layout, and saveAsync runs save
 * on a new thread, skipping it while saveComplete is false.
 */
package com.telmevo.mdbcontroller.storage;

import com.telmevo.mdbcontroller.License;
import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.Pair;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.Command;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.CommandListEntry;
import com.telmevo.mdbcontroller.remotesniffer.RemoteSnifferDialog;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PreferencesStorage {
	/**
	 * Written by save; loadOrCreate reads reset colours above 0, licence names above 1, the log
	 * format above 2 and separate ACK-out colours above 3.
	 */
	public static final short confVer = 4;
	public static final String name = "mdbsniffer.conf";

	static File file;

	static FileOutputStream fos;
	static DataOutputStream dos;

	static FileInputStream fis;
	static DataInputStream dis;

	public static void loadOrCreate() {
		file = new File(name);
		try {
			if (file.exists()) {
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);

				short ver = dis.readShort();
				Logger.log(4, "PreferencesStorage", "Config version: " + ver);

				// Eight colours come first in the order save also uses; files before version 4
				// lack ACK-out colours, so those reuse the ACK-in ones.
				Main.colorIn = new Color(dis.readInt());
				Main.colorOut = new Color(dis.readInt());
				Main.colorAckIn = new Color(dis.readInt());
				Main.colorAckOut = Main.colorAckIn;
				Main.colorNak = new Color(dis.readInt());

				Main.bgIn = new Color(dis.readInt());
				Main.bgOut = new Color(dis.readInt());
				Main.bgAckIn = new Color(dis.readInt());
				Main.bgAckOut = Main.bgAckIn;
				Main.bgNak = new Color(dis.readInt());

				if (ver > 0) {
					Logger.log(4, "PreferencesStorage", "Version bigger than 0");
					Main.colorReset = new Color(dis.readInt());
					Logger.log(4, "PreferencesStorage", "Color read:" + Main.colorReset);
					Main.bgReset = new Color(dis.readInt());
					Logger.log(4, "PreferencesStorage", "Color read:" + Main.bgReset);
				}

				if (ver > 3) {
					Main.colorAckOut = new Color(dis.readInt());
					Main.bgAckOut = new Color(dis.readInt());
				}

				// Each licence is read as exactly 8 raw bytes, so save must turn every licence
				// string into 8 bytes for later fields to line up; from version 2 a name length
				// follows, with 0 meaning no name.
				int licenseCount = dis.readInt();
				for (int i = 0; i < licenseCount; i++) {
					byte[] data = new byte[8];
					dis.readFully(data);
					String license = Utils.byteArrayToStringNoSpace(data);
					if (ver > 1) {
						int length = dis.readInt();
						if (length > 0) {
							byte[] deviceName = new byte[length];
							dis.readFully(deviceName);
							String dName = new String(deviceName);
							RemoteSnifferDialog.addDeviceName(license, dName);
						}
					}
					License.licenses.add(license);
				}

				int cmdCount = dis.readInt();
				Logger.log(3, "PreferencesStorage", "Read cmd count: " + cmdCount);
				// While false, saveAsync threads skip saving, so no save runs while commands are
				// half loaded.
				saveComplete = false;
				for (int i = 0; i < cmdCount; i++) {
					Logger.log(4, "PreferencesStorage", "Reading cmd: " + i);
					CommandListDialog.add(Command.deserialize(dis), false);
				}
				CommandListDialog.update();
				saveComplete = true;

				// Length-prefixed text decoded with the platform charset, as save's getBytes
				// writes it.
				if (ver > 2) {
					int formatLength = dis.readInt();
					byte[] formatD = new byte[formatLength];
					dis.read(formatD);
					Main.textLogFormat = new String(formatD);
				}
			} else {
				// A missing file is created and filled with the current in-memory values.
				file.createNewFile();
				save();
			}
		} catch (Exception e) {
			// Errors are only printed, and fields read before a failure keep their new values.
			e.printStackTrace();
		} finally {
			// Reset here as well, so a failure during command loading cannot leave saves
			// suppressed.
			saveComplete = true;
			try {
				if (dis != null) {
					dis.close();
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * False while an async save or a command load is in progress.
	 */
	static volatile boolean saveComplete = true;

	/**
	 * A call made while saveComplete is false is dropped, not queued.
	 */
	public static void saveAsync() {
		new Thread("Preferences save async") {
			@Override
			public void run() {
				if (saveComplete) {
					saveComplete = false;
					save();
					saveComplete = true;
				}
			}
		}.start();
	}

	/**
	 * Synchronized, so direct and async saves write one at a time, both to the file set by
	 * loadOrCreate.
	 */
	public static synchronized void save() {
		try {
			fos = new FileOutputStream(file);
			dos = new DataOutputStream(fos);

			// Order matches loadOrCreate's reads for version 4: the eight base colours, the two
			// reset colours, then the ACK-out pair.
			Color colors[] = new Color[] { Main.colorIn, Main.colorOut, Main.colorAckIn, Main.colorNak, Main.bgIn, Main.bgOut, Main.bgAckIn, Main.bgNak, Main.colorReset, Main.bgReset, Main.colorAckOut, Main.bgAckOut };

			dos.writeShort(confVer);

			for (Color c : colors) {
				dos.writeInt(c.getRGB());
			}

			int licenseCount = License.licenses.size();
			dos.writeInt(licenseCount);
			// Each licence hex string becomes raw bytes and is followed by its name's length and
			// bytes, or by 0 when it has no name.
			for (String str : License.licenses) {
				byte[] data = Utils.hexStringToByteArray(str);
				dos.write(data);

				// Write name
				String name = RemoteSnifferDialog.getNameFor(str);
				if (name != null) {
					byte[] nameD = name.getBytes();
					int nameL = nameD.length;
					dos.writeInt(nameL);
					dos.write(nameD);
				} else {
					dos.writeInt(0);
				}
			}

			int cmdCount = CommandListDialog.entries.size();
			Logger.log(3, "PreferencesStorage", "Write cmd count: " + cmdCount);
			dos.writeInt(cmdCount);
			for (Pair<Command, CommandListEntry> cmd : CommandListDialog.entries) {
				Command comm = cmd.getKey();
				if (comm != null) {
					comm.serialize(dos);
				}
			}

			// Length-prefixed so that loadOrCreate can read it back for version 3 and later.
			byte[] formatD = Main.textLogFormat.getBytes();
			dos.writeInt(formatD.length);
			dos.write(formatD);

			dos.flush();
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					dos.close();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
