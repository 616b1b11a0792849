/*
 * Saves messages to a binary file headed by a format version and replays such a file into the main
 * table through Main.parse. save and saveAs write the same layout. load refuses a different
 * version before touching the table, and pauses the logger while replaying.
 */
package com.telmevo.mdbcontroller.storage;

import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.commands.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DataStorage {
	/**
	 * Written first by save and saveAs and compared by load; a file holding any other value is
	 * refused.
	 */
	static final short dataVersion = 0;

	public static File file;

	static FileOutputStream fos;
	static DataOutputStream dos;

	static FileInputStream fis;
	static DataInputStream dis;

	/**
	 * Writes to the file last set by saveAs or a successful load; with none set, FileOutputStream
	 * receives null and throws.
	 */
	public static void save(List<Message> messages) throws IOException {
		fos = new FileOutputStream(file);
		dos = new DataOutputStream(fos);

		dos.writeShort(dataVersion);

		for (Message m : messages) {
			m.serialize(dos);
		}

		dos.flush();
		fos.flush();

		dos.close();
		fos.close();
	}

	public static void saveAs(List<Message> messages, File f) throws IOException {
		if(!f.exists())
			f.createNewFile();

		file = f;

		fos = new FileOutputStream(file);
		dos = new DataOutputStream(fos);

		dos.writeShort(dataVersion);

		for (Message m : messages) {
			m.serialize(dos);
		}

		dos.flush();
		fos.flush();

		dos.close();
		fos.close();
	}

	public static boolean load(File f) throws IOException {
		fis = new FileInputStream(f);
		dis = new DataInputStream(fis);

		boolean log = false;
		try {
			short dV = dis.readShort();
			// A mismatch returns false before file, the table or the logger change; the finally
			// block still closes the streams.
			if (dV != dataVersion) {
				return false;
			}
			file = f;
		
			Main.clear();
			if(LogStorage.log) {
				LogStorage.log = false;
				log = true;
				Main.stopLogger();
			}

			// Records are read as long timestamp, direction byte, type byte, and for NORM a length
			// byte plus that many bytes; the length is signed, so 128 or more is negative and new
			// byte[] throws.
			while (dis.available() > 0) {
				long timestamp = dis.readLong();
				byte direction = dis.readByte();
				byte type = dis.readByte();
				Logger.log(3, "DataStorage", "Type=" + type);

				if (type == Message.NORM) {
					byte length = dis.readByte();

					byte[] data = new byte[length];
					dis.read(data);

					// A message that fails to parse is printed and skipped, so the rest of the
					// file still loads.
					try {
						Main.parse(timestamp, direction, type, data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Main.parse(timestamp, direction, type, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			Main.resetRowHeights();
			Main.updateTable();
		} finally {
			dis.close();
			fis.close();
			if(log) {
				Main.startLogger();
			}
		}
		// Restores the logging flag cleared above.
		LogStorage.log = log;
		return true;
	}
}
