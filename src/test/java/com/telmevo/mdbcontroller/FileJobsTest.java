/*
 * Tests the file jobs around the decoded message table: saving and reopening a capture, importing
 * device text logs and analyser binary captures, exporting text, hex and CSV, the live log,
 * preferences and bug-report log files. Each test fills the table by feeding frames through
 * Main.parse or by loading a file. It then reads the table back through Main.getMessages, usually
 * flattened by rows() into one string per row. TestApp.start runs once for the class, and
 * Main.clear empties the table before every test, so row indexes count only what that test parsed
 * or loaded.
 */
package com.telmevo.mdbcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telmevo.mdbcontroller.bugreport.LogFile;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.storage.AnlStorage;
import com.telmevo.mdbcontroller.storage.DataStorage;
import com.telmevo.mdbcontroller.storage.DeviceLogStorage;
import com.telmevo.mdbcontroller.storage.LogStorage;
import com.telmevo.mdbcontroller.storage.PreferencesStorage;

public class FileJobsTest {

	@BeforeClass
	public static void init() throws Exception {
		TestApp.start();
	}

	@Before
	public void clear() {
		Main.clear();
	}

	/**
	 * Joins timestamp, direction, device, command and options with spaces, so a whole row can be
	 * checked with startsWith. A message with no device prints the word null, as the BUS RESET
	 * rows show.
	 */
	static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (Message m : Main.getMessages())
			rows.add(m.getTimestamp() + " " + m.getDirection() + " " + m.getTextDevice() + " " + m.getTextCommand() + " " + m.getTextOptions());
		return rows;
	}

	/**
	 * Four frames with rising timestamps: a POLL byte 0B out, the answer 52 09 in, an ACK out and
	 * a bus reset. Tests expect four rows from them, the second reading Coins deposited.
	 */
	static void pollWithCoinAnswer() {
		Main.parse(100, Message.DIR_OUT, Message.NORM, new byte[] { 0x0B });
		Main.parse(200, Message.DIR_IN, Message.NORM, new byte[] { 0x52, 0x09 });
		Main.parse(300, Message.DIR_OUT, Message.ACK, null);
		Main.parse(400, Message.DIR_OUT, Message.RESET, null);
	}

	/**
	 * createTempFile takes name as the suffix, so the extension passed in ends the file name.
	 */
	static File temp(String name) throws Exception {
		File f = File.createTempFile("mdb", name);
		f.deleteOnExit();
		return f;
	}

	@Test
	public void saveThenOpenGivesTheSameRows() throws Exception {
		pollWithCoinAnswer();
		// The rows are kept as strings before the save, so the comparison after the load does not
		// rest on the same Message objects.
		List<String> saved = rows();
		File f = temp(".mdb");
		DataStorage.saveAs(Main.getMessages(), f);
		// Clearing first means the rows compared next can only have come from the file.
		Main.clear();
		assertTrue(DataStorage.load(f));
		assertEquals(saved, rows());
		assertTrue(rows().get(1).contains("Coins deposited"));
	}

	// a refused file leaves the table, and does not become the capture that Save writes
	@Test
	public void captureOfAnotherDataVersionOrEmptyIsRefused() throws Exception {
		File f = temp(".mdb"), empty = temp(".mdb");
		// Going by the test name, these four bytes form the header of another data version, which
		// load refuses with false. The empty file has no header at all, and the test expects
		// EOFException instead.
		Files.write(f.toPath(), new byte[] { 0, 7, 0, 0 });
		pollWithCoinAnswer();
		assertFalse(DataStorage.load(f));
		try {
			DataStorage.load(empty);
			fail();
		} catch (EOFException e) {
		}
		// The four rows parsed before the refused loads must still be there, and DataStorage.file
		// must point at neither refused file.
		assertEquals(4, rows().size());
		assertNotEquals(f, DataStorage.file);
		assertNotEquals(empty, DataStorage.file);
	}

	@Test
	public void deviceLogImportSkipsMalformedLines() throws Exception {
		File f = temp(".txt");
		// Five of the eight lines become rows. The first keeps its record after the [boot] prefix,
		// and r,ACK has an extra r field before ACK. x,00 is too short, abc is not a number and
		// noise has no fields, so those three are dropped. Address 00 gives direction 1 and 80
		// gives 0, and the time is multiplied by 100, so 1000 becomes 100000.
		Files.write(f.toPath(), Arrays.asList("[boot] x,00,1000,0B", "x,80,1010,5209", "x,00", "x,00,abc,0B", "noise", "x,00,1020,r,ACK",
				"x,80,1030,RESET", "x,00,1040,11,0003000000"));
		DeviceLogStorage.load(f);
		List<String> rows = rows();
		assertEquals(5, rows.size());
		assertTrue(rows.get(0).startsWith("100000 1 CHNGR POLL"));
		assertTrue(rows.get(1).startsWith("101000 0 CHNGR Coins deposited"));
		assertTrue(rows.get(2).startsWith("102000 1 CHNGR ACK"));
		assertTrue(rows.get(3).startsWith("103000 0 null BUS RESET"));
		assertTrue(rows.get(4).startsWith("104000 1 CASHLESS1 SETUP | Config Data"));
	}

	// An analyser capture, a record every 50 ms: type byte (bit 7 set for the peripheral's side, bit 2 the mode bit),
	// data byte, timestamp in units of 50 us, little endian.
	static File anl(int[][] records) throws Exception {
		// Each record is six bytes. reverseBytes undoes writeInt's big-endian order, and the time
		// i * 1000 is what spaces the records.
		File f = temp(".anl");
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
		for (int i = 0; i < records.length; i++) {
			dos.writeByte(records[i][0]);
			dos.writeByte(records[i][1]);
			dos.writeInt(Integer.reverseBytes(i * 1000));
		}
		dos.close();
		return f;
	}

	@Test
	public void analyserCaptureImportsItsRecords() throws Exception {
		// On the controller side the mode bit opens a frame: 04 0B, then 00 0B as its checksum. On
		// the peripheral side it closes one: 80 52, 80 09, 84 5B, where 5B = 52 + 09. Nine records
		// give five rows, each stamped with its first record's time in microseconds. For example,
		// record 5 is at 5000 units × 50 us = 250000.
		int[][] records = { { 0x04, 0x0B }, { 0x00, 0x0B }, { 0x84, 0x00 }, { 0x04, 0x0B }, { 0x00, 0x0B }, { 0x80, 0x52 }, { 0x80, 0x09 },
				{ 0x84, 0x5B }, { 0x00, 0x00 } };
		AnlStorage.load(anl(records));
		List<String> rows = rows();
		assertEquals(5, rows.size());
		assertTrue(rows.get(0).startsWith("0 1 CHNGR POLL"));
		assertTrue(rows.get(1).startsWith("100000 0 CHNGR ACK"));
		assertTrue(rows.get(2).startsWith("150000 1 CHNGR POLL"));
		assertTrue(rows.get(3).startsWith("250000 0 CHNGR Coins deposited"));
		assertTrue(rows.get(4).startsWith("400000 1 CHNGR ACK"));
	}

	@Test
	public void retIsKeptByBothImports() throws Exception {
		File log = temp(".txt");
		// RET lines are timed like the others: 1531520 × 100 gives 153152000 for row 2.
		Files.write(log.toPath(), Arrays.asList("x,00,1531500,0B", "x,80,1531512,5209", "x,00,1531520,RET", "x,80,1531530,5209", "x,00,1531540,ACK"));
		DeviceLogStorage.load(log);
		assertEquals(5, rows().size());
		assertTrue(rows().get(2).startsWith("153152000 1 CHNGR RET"));

		// The closing 00 AA record becomes a RET row, at record 5's time of 5 × 1000 units × 50 us
		// = 250000.
		int[][] records = { { 0x04, 0x0B }, { 0x00, 0x0B }, { 0x80, 0x52 }, { 0x80, 0x09 }, { 0x84, 0x5B }, { 0x00, 0xAA } };
		AnlStorage.load(anl(records));
		// The count drops from five to three, so an import replaces the table instead of appending
		// to it.
		assertEquals(3, rows().size());
		assertTrue(rows().get(2).startsWith("250000 1 CHNGR RET"));
	}

	// a row without options (an undecodable answer) and options that hold commas and quotes
	@Test(timeout = 20000)
	public void exportsKeepEveryRowAndTheCsvColumns() throws Exception {
		pollWithCoinAnswer();
		Main.parse(500, Message.DIR_OUT, Message.NORM, new byte[] { 0x0B });
		// The trailing 0x02 is the state byte that MainTest shows as a checksum error.
		Main.parse(600, Message.DIR_IN, Message.NORM, new byte[] { 0x0D }, (byte) 0x02);
		Main.parse(700, Message.DIR_OUT, Message.NORM, new byte[] { 0x09 });
		// The answer to 09 is expected in the last CSV line, whose quoted options start with
		// Feature level=3.
		Main.parse(800, Message.DIR_IN, Message.NORM, new byte[] { 0x03, 0x18, 0x40, 0x05, 0x02, 0x00, 0x0F, 0x01, 0x02, 0x05, 0x0A });
		File text = temp(".txt"), csv = temp(".csv");
		Main.export(text, 0);
		Main.export(csv, 2);
		// Eight parsed frames give eight text lines, and the CSV adds its header line, hence nine.
		assertEquals(8, Files.readAllLines(text.toPath()).size());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(9, lines.size());
		for (String line : lines)
			assertEquals(line, 9, line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1).length);
		assertTrue(lines.get(8).contains(",\"Feature level=3 | "));
	}

	@Test
	public void exportsWriteEachFormatsLines() throws Exception {
		pollWithCoinAnswer();
		File text = temp(".txt"), hex = temp(".hex"), csv = temp(".csv");
		Main.export(text, 0);
		Main.export(hex, 1);
		Main.export(csv, 2);
		List<String> lines = Files.readAllLines(text.toPath());
		// A text line is the bracketed time, an arrow for the direction, then device, command and
		// options. So empty options leave two trailing spaces, and a row with no device has two
		// spaces after the arrow.
		assertEquals("[000000'000.1ms] -> CHNGR POLL  ", lines.get(0));
		assertTrue(lines.get(1).startsWith("[000000'000.2ms] <- CHNGR Coins deposited Routing=TUBES | Coin type=2"));
		assertEquals("[000000'000.4ms] ->  BUS RESET  ", lines.get(3));
		// Hex lines list each raw byte followed by a space, while ACK and BUS RESET are written by
		// name with no bytes.
		assertEquals(Arrays.asList("[000000'000.1ms] -> 0B ", "[000000'000.2ms] <- 52 09 ", "[000000'000.3ms] -> ACK", "[000000'000.4ms] -> BUS RESET"),
				Files.readAllLines(hex.toPath()));
		lines = Files.readAllLines(csv.toPath());
		assertEquals(5, lines.size());
		assertTrue(lines.get(0).startsWith("Raw timestamp,Timestamp,Device address"));
		// Options are quoted even when empty. The address is written as 0x08, and BUS RESET leaves
		// the address and device fields empty.
		assertEquals("100,000000'000.1ms,0x08,CHNGR,POLL,OUT,\"\",,0B ", lines.get(1));
		assertEquals("400,000000'000.4ms,,,BUS RESET,OUT,\"\",,", lines.get(4));
	}

	@Test
	public void liveLogWritesParsedRowsAndPausesAroundALoad() throws Exception {
		File capture = temp(".mdb"), log = temp(".log");
		pollWithCoinAnswer();
		DataStorage.saveAs(Main.getMessages(), capture);
		Main.clear();
		LogStorage.setFile(log);
		// Both flags are static, so they are turned off again before the assertion and stay off
		// for later tests.
		LogStorage.hex = true;
		LogStorage.log = true;
		Main.parse(500, Message.DIR_OUT, Message.NORM, new byte[] { 0x0B });
		// None of the four rows loaded from the capture may reach the log: only the frames parsed
		// at 500 and 600 must appear.
		DataStorage.load(capture);
		Main.parse(600, Message.DIR_IN, Message.ACK, null);
		LogStorage.log = false;
		LogStorage.hex = false;
		assertEquals(Arrays.asList("[000000'000.5ms] -> 0B ", "[000000'000.6ms] <- ACK"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void preferencesSurviveSaveAndLoad() {
		// The real preferences are kept and written back at the end, so the shared preferences
		// file ends as it began.
		Color colorIn = Main.colorIn;
		String format = Main.textLogFormat;
		Main.colorIn = new Color(0x123456);
		Main.textLogFormat = "%command%;%options%";
		PreferencesStorage.save();
		Main.colorIn = Color.BLACK;
		Main.textLogFormat = "";
		// The values blanked just before must come back from the file, not from memory.
		PreferencesStorage.loadOrCreate();
		assertEquals(new Color(0x123456), Main.colorIn);
		assertEquals("%command%;%options%", Main.textLogFormat);
		Main.colorIn = colorIn;
		Main.textLogFormat = format;
		PreferencesStorage.save();
	}

	@Test
	public void bugReportSavesTheNewestOfTheLoggersFiles() throws Exception {
		// The test expects the first file returned by LogFile.list to be the one this Logger call
		// just wrote to.
		Logger.log(1, "Test", "bug report marker");
		LogFile[] logs = LogFile.list(new File("logs"));
		File target = temp(".log");
		logs[0].saveTo(target);
		assertTrue(new String(Files.readAllBytes(target.toPath())).contains("bug report marker"));
	}

	// a config whose command part is corrupt (a name length of -1) must not stop the later saves
	@Test
	public void savesStillReachTheConfigAfterACorruptCommand() throws Exception {
		String format = Main.textLogFormat;
		File conf = new File(PreferencesStorage.name);
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(conf));
		// The file is written by hand in the layout loadOrCreate reads: the version short, then
		// the twelve colours as RGB ints. The fields that follow end in the name length of -1 that
		// the comment above describes.
		dos.writeShort(PreferencesStorage.confVer);
		for (Color c : new Color[] { Main.colorIn, Main.colorOut, Main.colorAckIn, Main.colorNak, Main.bgIn, Main.bgOut, Main.bgAckIn, Main.bgNak,
				Main.colorReset, Main.bgReset, Main.colorAckOut, Main.bgAckOut })
			dos.writeInt(c.getRGB());
		dos.writeInt(0);
		dos.writeInt(1);
		dos.writeBoolean(false);
		dos.writeInt(-1);
		dos.close();
		// Loading this file must not throw, or the test would end here.
		PreferencesStorage.loadOrCreate();
		try {
			Main.textLogFormat = "%command% after a corrupt config";
			PreferencesStorage.saveAsync();
			String saved = "";
			// saveAsync writes later, so the file is re-read every 50 ms for up to 100 tries,
			// about 5 s, until the new format text shows up.
			for (int i = 0; i < 100 && !saved.contains("after a corrupt config"); i++) {
				Thread.sleep(50);
				saved = new String(Files.readAllBytes(conf.toPath()));
			}
			assertTrue(saved.contains("after a corrupt config"));
		} finally {
			// The finally block restores the format and saves synchronously, so later tests see a
			// sound preferences file.
			Main.textLogFormat = format;
			PreferencesStorage.save();
		}
	}
}
