/*
 * Imports a capture file of six-byte records and rebuilds messages from it, feeding them to
 * Main.parse in file order. load runs a small state machine over direction, tstamp, length and a
 * 64-byte buffer. With nothing buffered, unmarked OUT bytes and marked IN bytes are single-byte
 * handshakes, and any other byte opens a block. An OUT block is emitted when an IN or marked byte
 * arrives, and an IN block is emitted when a marked byte arrives. The logger is paused while
 * importing, and the table is refreshed only after the whole file is read.
 */
package com.telmevo.mdbcontroller.storage;

import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AnlStorage {
	/**
	 * Set before the file is opened, so it changes even if reading later fails.
	 */
	public static File file;

	static FileInputStream fis;
	static DataInputStream dis;

	public static boolean load(File f) throws IOException {
		file = f;

		fis = new FileInputStream(file);
		dis = new DataInputStream(fis);

		Main.clear();
		boolean log = false;
		if (LogStorage.log) {
			LogStorage.log = false;
			log = true;
			Main.stopLogger();
		}

		try {
			long tstamp = 0;

			// Holds the block being assembled; a block of more than 64 bytes makes put throw
			// BufferOverflowException, which ends the load after the finally block runs.
			ByteBuffer buf = ByteBuffer.allocate(64);

			// Direction and timestamp of the open block; length counts its buffered bytes, and
			// zero means no block is open.
			byte direction = 0x0;
			int length = 0;
			// Each record is a type byte, a data byte, then four timestamp bytes.
			while (dis.available() > 0) {
				byte type = dis.readByte();
				System.out.print("Type=" + type);
				// bit 7 selects the direction, bit 2 is the mark flag
				byte currDirection = Utils.getBit(type, 7) == 0 ? Message.DIR_OUT : Message.DIR_IN;
				boolean mark = Utils.getBit(type, 2) == 1;

				byte data = dis.readByte();
				// The four bytes pass through Utils.flipInt, are read as unsigned and scaled by
				// 50, so a raw 3 gives 150 and a set top bit never makes the result negative.
				long timestamp = Integer.toUnsignedLong(Utils.flipInt(dis.readInt())) * 50;
				if(length == 0) {
					// With nothing buffered, an unmarked OUT byte maps 0x00 to ACK, 0xAA to RET
					// and 0xFF to NAK; any other value is dropped.
					if(currDirection == Message.DIR_OUT && !mark) {
						tstamp = timestamp;
						if(data == 0)
							Main.parse(tstamp, currDirection, Message.ACK, null);
						if(data == (byte)0xaa)
							Main.parse(tstamp, currDirection, Message.RET, null);
						if(data == (byte)0xff)
							Main.parse(tstamp, currDirection, Message.NAK, null);
						continue;
					} else if(currDirection == Message.DIR_IN && mark) {
						tstamp = timestamp;
						if(data == 0)
							Main.parse(tstamp, currDirection, Message.ACK, null);
						if(data == (byte)0xff)
							Main.parse(tstamp, currDirection, Message.NAK, null);
						continue;
					}

					// Any other byte opens a new block stamped with its own time.
					direction = currDirection;
					tstamp = timestamp;

					buf.put(data);
					length++;
					continue;
				}
				// An open OUT block closes on an IN or marked byte; 4 buffered bytes yield 3, and
				// a single buffered byte yields an empty array.
				if(direction == Message.DIR_OUT && (currDirection == Message.DIR_IN || mark)) {
					// emit the buffered block without its last byte
					buf.clear();
					// The clear just before rewinds the position to 0 so get copies from the
					// block's start; the clear after emission readies the buffer for the next
					// block.
					byte[] bytes = new byte[length-1];
					buf.get(bytes, 0, length-1);
					Main.parse(tstamp, direction, Message.NORM, bytes);
					buf.clear();
					length = 0;

					// The closing byte is then handled as if nothing were buffered: as a handshake
					// or as the first byte of a new block.
					if(currDirection == Message.DIR_OUT && !mark) {
						tstamp = timestamp;
						if(data == 0)
							Main.parse(tstamp, currDirection, Message.ACK, null);
						if(data == (byte)0xaa)
							Main.parse(tstamp, currDirection, Message.RET, null);
						if(data == (byte)0xff)
							Main.parse(tstamp, currDirection, Message.NAK, null);
						continue;
					} else if(currDirection == Message.DIR_IN && mark) {
						tstamp = timestamp;
						if(data == 0)
							Main.parse(tstamp, currDirection, Message.ACK, null);
						if(data == (byte)0xff)
							Main.parse(tstamp, currDirection, Message.NAK, null);
						continue;
					}

					tstamp = timestamp;
					direction = currDirection;

					buf.put(data);
					length++;
					continue;
				} else if(direction == Message.DIR_IN && mark) {
					direction = currDirection;
					buf.put(data);
					length++;
					buf.clear();
					byte[] bytes = new byte[length-1];
					buf.get(bytes, 0, length-1);
					Main.parse(tstamp, direction, Message.NORM, bytes);
					buf.clear();
					length = 0;
					continue;
				}

				// Any other byte extends the open block and gives it its own direction, while the
				// timestamp stays that of the first byte.
				direction = currDirection;

				buf.put(data);
				length++;
			}

			// Bytes still buffered at end of file are not emitted.
			Main.resetRowHeights();
			Main.updateTable();
		} finally {
			dis.close();
			fis.close();
			if (log) {
				Main.startLogger();
			}
		}
		return true;
	}
}
