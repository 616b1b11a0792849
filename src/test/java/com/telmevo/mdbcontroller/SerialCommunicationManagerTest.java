/*
 * Each test resets the manager's static queues and flags and clears the table. It then feeds text
 * lines to SerialCommunicationManager.parse or to a VMCReader and checks the result as sorted
 * DataPacks, as strings passed to the SimpleVMC callback, or as decoded rows. The connection tests
 * pair two ptys with socat, run the MdbUsb script on one end with the java launcher and connect
 * the manager to the other. Each of them ends in disconnect, which closes the session, waits for
 * its threads and kills the processes.
 */
package com.telmevo.mdbcontroller;

// The MDB-USB serial connection: sniffer and master-mode line parsers, send, licence refusal, connect and its timeout
// (socat pty pair; the positive connect runs the stand-in ../stubs/mdb-usb/MdbUsb.java from surefire's working dir target/).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedTransferQueue;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;
import com.telmevo.mdbcontroller.objects.DataPack;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.simplevmc.Callback;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMC;
import com.telmevo.mdbcontroller.storage.LogStorage;

public class SerialCommunicationManagerTest {

	/**
	 * The same 20-character id is passed to the manager and to the MdbUsb process, and every test
	 * expects it to be reported as unlicensed.
	 */
	static final String UID = "0123456789ABCDEF0123";

	@BeforeClass
	public static void init() throws Exception {
		TestApp.start();
		// join waits at most 5 s for each thread of that name and returns at once if none is
		// running.
		join("Firmware version check");
	}

	static void join(String name) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name))
				t.join(5000);
	}

	@Before
	public void reset() {
		// Fresh queues and cleared flags keep packs, writes and the session start from leaking
		// between tests.
		SerialCommunicationManager.dataQueue = new DelayQueue<DataPack>();
		SerialCommunicationManager.writeQueue = new LinkedTransferQueue<byte[]>();
		SerialCommunicationManager.start = false;
		SerialCommunicationManager.firstTimestamp = -1;
		SerialCommunicationManager.unlicensed = false;
		SerialCommunicationManager.oldFirmware = false;
		Main.currentFirmwareVersion = 0;
		Main.clear();
	}

	static List<String> packs() {
		// A DelayQueue is not iterated in order, so the packs are copied and sorted before being
		// turned into "direction type hex" strings, with - for no data.
		List<DataPack> packs = new ArrayList<DataPack>(SerialCommunicationManager.dataQueue);
		Collections.sort(packs);
		List<String> list = new ArrayList<String>();
		for (DataPack p : packs)
			list.add(p.direction + " " + p.type + " " + (p.data == null ? "-" : Utils.byteArrayToStringNoSpace(p.data)));
		return list;
	}

	static String feed(SerialCommunicationManager.VMCReader reader, String text) throws Exception {
		// The callback keeps only the last call, and feed returns null when the reader made no
		// call.
		final String[] got = new String[1];
		SimpleVMC.currentCallback = new Callback() {
			public void run(byte type, byte[] raw) {
				got[0] = type + " " + (raw == null ? "-" : Utils.byteArrayToStringNoSpace(raw));
			}
		};
		reader.dataEventOccurred(text.getBytes("ASCII"), text.length());
		SimpleVMC.currentCallback = null;
		return got[0];
	}

	static List<String> rows() {
		List<String> list = new ArrayList<String>();
		for (Message m : Main.getMessages())
			list.add((m.getDirection() == Message.DIR_IN ? "IN " : "OUT ") + m.getTextDevice() + " " + m.getTextCommand());
		return list;
	}

	@Test
	public void sniffLinesOfNewAndOldFirmwareBecomePacks() {
		// x,ACK yields no pack, leaving thirteen. Old lines take their direction from the address
		// field (00 gives 1, 80 or 82 gives 0). With an r or p field, r gives 1 and p gives 0
		// whatever the address, so x,00,1090,p,ACK becomes "0 0 -". The types are 4 for RESET, 3
		// for data, 0 for ACK, 2 for NACK and 1 for RET.
		for (String line : new String[] { "x,ACK", "x,00,1000,RESET", "x,00,1010,11,0003000000", "x,80,1030,0103000101020500", "x,00,1040,ACK",
				"x,82,1050,NACK", "x,80,1060,RET", "x,80,1070,RESET", "x,00,1080,r,0B", "x,00,1090,p,ACK", "x,00,1100,p,5209",
				"x,00,1110,r,11,0003000000", "x,00,1120,r,NACK", "x,00,1130,p,RET" })
			SerialCommunicationManager.parse(line);
		assertTrue(SerialCommunicationManager.start);
		assertEquals(Arrays.asList("1 4 -", "1 3 110003000000", "0 3 0103000101020500", "1 0 -", "0 2 -", "0 1 -", "0 4 -", "1 3 0B",
				"0 0 -", "0 3 5209", "1 3 110003000000", "1 2 -", "0 1 -"), packs());
		List<DataPack> sorted = new ArrayList<DataPack>(SerialCommunicationManager.dataQueue);
		Collections.sort(sorted);
		// Times are taken relative to the first timestamp and multiplied by 100: (1010 - 1000) ×
		// 100 = 1000 for the second pack.
		assertEquals(1000, sorted.get(1).timestamp);
		// The NACK line's address field 82 is also kept as the pack's state byte.
		assertTrue(sorted.get(4).hasState);
		assertEquals((byte) 0x82, sorted.get(4).state);
	}

	@Test
	public void shortOrMalformedSniffLinesAreIgnored() {
		// This line comes before x,ACK and yields no pack. Every line after it is dropped for its
		// form alone: empty, no data field, wrong prefix, a letter O in the time, an empty time, a
		// marker with no bytes, or a bare v.
		SerialCommunicationManager.parse("x,00,1000,10");
		SerialCommunicationManager.parse("x,ACK");
		for (String line : new String[] { "", "x,00,1000", "y,00,1000,10", "x,00,1O00,10", "x,00,,10", "x,00,1000,p", "x,00,1000,r", "v" })
			SerialCommunicationManager.parse(line);
		assertEquals(new ArrayList<String>(), packs());
	}

	// a live log started before connecting ends with the saving; a licensed state drops the status mark
	@Test
	public void versionWithoutLicenceIsRefused() throws Exception {
		File log = File.createTempFile("mdb", ".log");
		log.deleteOnExit();
		LogStorage.setFile(log);
		LogStorage.log = true;
		Main.chckbxmntmLogToFile.setSelected(true);
		SerialCommunicationManager.timerFuture = null;
		// A version line for this id leaves the session unlicensed. The live log is switched off
		// and its menu item unchecked before the POLL parsed next can be written, so the log file
		// stays empty. Every saving item must be disabled.
		SerialCommunicationManager.parse("v,1.3.0.0," + UID);
		Main.parse(100, Message.DIR_OUT, Message.NORM, new byte[] { 0x0B });
		assertFalse(LogStorage.log);
		assertFalse(Main.chckbxmntmLogToFile.isSelected());
		assertEquals(0, log.length());
		assertTrue(SerialCommunicationManager.unlicensed);
		assertEquals("Connected VER:1.3.0.0 ID:" + UID + " - NO LICENSE", Main.bottomLabel.getText());
		assertTrue(Main.mntmAutoLicense.isEnabled());
		assertTrue(Main.mntmNewMenuItem.isEnabled());
		assertFalse(Main.savingItems.isEmpty());
		for (JMenuItem item : Main.savingItems)
			assertFalse(item.getText(), item.isEnabled());
		assertFalse(SerialCommunicationManager.oldFirmware);

		// With Main.currentFirmwareVersion set to 1301, the same version line marks the firmware
		// old and adds the update note to the status.
		Main.currentFirmwareVersion = 1301;
		SerialCommunicationManager.parse("v,1.3.0.0," + UID);
		assertEquals("Connected VER:1.3.0.0 ID:" + UID + " - NO LICENSE - PLEASE UPDATE FIRMWARE", Main.bottomLabel.getText());
		assertTrue(SerialCommunicationManager.oldFirmware);
		// Re-enabling saving removes only the NO LICENSE part of the status and keeps the update
		// note.
		Main.setSavingEnabled(true);
		assertEquals("Connected VER:1.3.0.0 ID:" + UID + " - PLEASE UPDATE FIRMWARE", Main.bottomLabel.getText());
	}

	// Answers that come while no command is awaited must not block the reader on the scheduler's monitor.
	@Test(timeout = 10000)
	public void masterModeSendsRequestsAndPassesAnswersToTheVmc() throws Exception {
		// The reader gets a null port, so it only parses the bytes given to dataEventOccurred.
		SerialCommunicationManager.VMCReader reader = new SerialCommunicationManager.VMCReader(null, SerialCommunicationManager.bufferSize);
		// m,ACK starts master mode and the version line marks the id unlicensed; neither line
		// reaches the callback.
		assertNull(feed(reader, "m,ACK\nv,1.3.0.0," + UID + "\n"));
		assertTrue(SerialCommunicationManager.start);
		assertTrue(SerialCommunicationManager.unlicensed);
		assertTrue(Main.bottomLabel.getText().startsWith("Connected VER:1.3.0.0 ID:" + UID + " - NO LICENSE"));

		// send queues each request as R, the first byte and then the remaining bytes in hex,
		// ending in a newline.
		SerialCommunicationManager.send(new byte[] { 0x11, 0x00, 0x03, 0x00, 0x00, 0x00 });
		assertEquals("R,11,0003000000\n", new String(SerialCommunicationManager.writeQueue.poll(), "ASCII"));
		// Answers reach the callback with type 3 and their bytes, and ACK, NACK and RET with types
		// 0, 2 and 1 and no bytes. A \r before the newline is accepted.
		assertEquals("3 0103000101020500", feed(reader, "p,0103000101020500\n"));
		SerialCommunicationManager.send(new byte[] { 0x0B });
		assertEquals("R,0B\n", new String(SerialCommunicationManager.writeQueue.poll(), "ASCII"));
		assertEquals("0 -", feed(reader, "p,ACK\n"));
		assertEquals("2 -", feed(reader, "p,NACK\n"));
		assertEquals("1 -", feed(reader, "p,RET\r\n"));
		// A line without its newline is held until the next event completes it, so 52 and 09
		// arrive together as one answer.
		assertNull(feed(reader, "p,52"));
		assertEquals("3 5209", feed(reader, "09\n"));
		// Both sent requests and their answers are decoded into the table, and NACK is shown as
		// NAK.
		assertEquals(Arrays.asList("OUT CASHLESS1 SETUP | Config Data", "IN CASHLESS1 Config Data", "OUT CHNGR POLL", "IN CHNGR ACK",
				"IN CHNGR NAK", "IN CHNGR RET", "IN CHNGR Coins deposited"), rows());
	}

	@Test
	public void masterModeIgnoresAnswersBeforeStartAndShortLines() throws Exception {
		SerialCommunicationManager.VMCReader reader = new SerialCommunicationManager.VMCReader(null, SerialCommunicationManager.bufferSize);
		// Before m,ACK starts the session, an answer is dropped. After it, a line with no comma,
		// an unknown q prefix and an empty line are dropped too.
		assertNull(feed(reader, "p,ACK\n"));
		feed(reader, "m,ACK\n");
		assertNull(feed(reader, "p\nq,ACK\n\n"));
		assertEquals(new ArrayList<String>(), rows());
	}

	static Process socat(Path dir) throws Exception {
		// The loop waits up to 50 × 100 ms for both links and returns even if they never appear.
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("a"), "pty,raw,echo=0,link=" + dir.resolve("b")).start();
		for (int i = 0; i < 50 && !(Files.exists(dir.resolve("a")) && Files.exists(dir.resolve("b"))); i++)
			Thread.sleep(100);
		return p;
	}

	static void disconnect(Process... processes) throws Exception {
		SerialCommunicationManager.unlicensed = false;
		// The reader is taken before exitSync so that the join waits for this session's reader
		// thread.
		Thread reader = SerialCommunicationManager.snifferReader;
		SerialCommunicationManager.exitSync(true, null);
		if (reader != null)
			reader.join(5000);
		join("Serial connection closer");
		for (Process p : processes)
			p.destroy();
	}

	static Process standIn(Path dir) throws Exception {
		// The traffic file holds the sniff lines the MdbUsb process replays; the responses file
		// starts empty.
		Files.write(dir.resolve("traffic"), Arrays.asList("x,00,1000,11,0003000000", "x,80,1018,0103000101020500", "x,00,1025,ACK"));
		Files.write(dir.resolve("responses"), new ArrayList<String>());
		// The single .java file runs through the java launcher. The relative path assumes the
		// working directory described above, and all output goes to the log file.
		Process usb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/mdb-usb/MdbUsb.java", dir.resolve("b").toString(),
				"1.3.0.0", UID, dir.resolve("traffic").toString(), dir.resolve("responses").toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("log").toFile()).start();
		// Polls the log for up to 30 s until the process reports it is listening on its pty.
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(dir.resolve("log"))).contains("stand-in on"); i++)
			Thread.sleep(100);
		return usb;
	}

	static List<Integer> connect(Path dir) {
		// Error codes may arrive on another thread, so they go into a thread-safe list, and an
		// empty list means no failure was reported.
		List<Integer> failed = new CopyOnWriteArrayList<Integer>();
		Main.mode = 0;
		SerialCommunicationManager.connect(SerialPort.getCommPort(dir.resolve("a").toString()), null, new USBManagerHighLevel.ConnectionCallback() {
			public void run(int code) {
				failed.add(code);
			}
		});
		return failed;
	}

	// Counts and closes the "No license" messages shown within a second.
	static int noLicenseMessages() throws Exception {
		int n = 0;
		// Ten checks 100 ms apart, and each matching dialog is disposed once counted, so it is not
		// counted twice.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && "No license".equals(((JDialog) w).getTitle()) && w.isShowing()) {
					n++;
					w.dispose();
				}
		}
		return n;
	}

	// A session ended by the program (forced, as DFU does, or not) is ended once: the reader of the closed port doesn't end it again.
	@Test
	public void endedSessionIsEndedOnce() throws Exception {
		for (boolean force : new boolean[] { true, false }) {
			Path dir = Files.createTempDirectory("mdb-usb");
			Process socat = socat(dir), usb = standIn(dir);
			try {
				connect(dir);
				// The test waits up to 10 s for the version line to mark the session unlicensed,
				// so the session is fully up before it is ended.
				for (int i = 0; i < 100 && !SerialCommunicationManager.unlicensed; i++)
					Thread.sleep(100);
				Thread reader = SerialCommunicationManager.snifferReader;
				SerialCommunicationManager.exitSync(force, null);
				reader.join(5000);
				join("Serial connection closer");
				// A forced end shows no No license dialog and an unforced one shows exactly one; a
				// second end by the reader would raise the count.
				assertEquals(force ? 0 : 1, noLicenseMessages());
			} finally {
				disconnect(usb, socat);
			}
		}
	}

	@Test
	public void connectSniffsThroughTheInterface() throws Exception {
		Path dir = Files.createTempDirectory("mdb-usb");
		Process socat = socat(dir), usb = standIn(dir);
		try {
			List<Integer> failed = connect(dir);
			// Waits up to 10 s for the three replayed traffic lines to become rows.
			for (int i = 0; i < 100 && Main.getMessages().size() < 3; i++)
				Thread.sleep(100);
			assertEquals(Arrays.asList("OUT CASHLESS1 SETUP | Config Data", "IN CASHLESS1 Config Data", "OUT CASHLESS1 ACK"), rows());
			assertTrue(Main.bottomLabel.getText().startsWith("Connected VER:1.3.0.0 ID:" + UID + " - NO LICENSE"));
			assertTrue(SerialCommunicationManager.unlicensed);
			assertEquals(new ArrayList<Integer>(), failed);
		} finally {
			disconnect(usb, socat);
		}
	}

	@Test
	public void connectWithoutAnswerFailsNotResponding() throws Exception {
		Path dir = Files.createTempDirectory("mdb-usb");
		Process socat = socat(dir);
		try {
			List<Integer> failed = connect(dir);
			// With no process on the other pty nothing answers, so the test waits up to 6 s for
			// the callback's failure code.
			for (int i = 0; i < 60 && failed.isEmpty(); i++)
				Thread.sleep(100);
			// Exactly one failure is expected, and the session must not have been marked started.
			assertEquals(Arrays.asList((int) USBManagerHighLevel.ERR_NOT_RESPONDING), failed);
			assertFalse(SerialCommunicationManager.start);
		} finally {
			disconnect(socat);
		}
	}

	// A USB parser interrupted while it waits for a pack (reconnect, mode switch) ends, and so takes no packs of the next session.
	@Test(timeout = 10000)
	public void interruptedUsbParserEnds() throws Exception {
		UsbCommunicationManager.dataQueue = new DelayQueue<DataPack>();
		UsbCommunicationManager.Parser parser = new UsbCommunicationManager.Parser();
		parser.start();
		// WAITING means the parser is blocked taking from the empty queue, which is the state the
		// interrupt must end.
		while (parser.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		parser.interrupt();
		parser.join(2000);
		// alive is read before the cleanup, so the assertion reflects only the first interrupt.
		boolean alive = parser.isAlive();
		UsbCommunicationManager.dataQueue = null;
		parser.interrupt();
		assertFalse(alive);
	}
}
