/*
 * Drives Main.parse with frames as the interface reports them: timestamp, direction, kind, bytes
 * and an optional state byte. It then checks how the resulting rows name device, command and
 * options, format time and flag errors. Two tests instead build a Message or serialize an option
 * directly. Main.clear runs before each test, so row indexes count only that test's frames.
 */
package com.telmevo.mdbcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telmevo.mdbcontroller.objects.commands.CommandInfo;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo.Option;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.objects.datatypes.custom.Date8Byte;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;

public class MainTest {

	@BeforeClass
	public static void init() throws Exception {
		TestApp.start();
	}

	@Before
	public void clear() {
		Main.clear();
	}

	@Test
	public void parseDecodesFramesAsTheInterfaceReportsThem() {
		// The address byte 11 is expected to give the device CASHLESS1 and SETUP. The answer that
		// follows is decoded as that device's Config Data.
		Main.parse(100, Message.DIR_OUT, Message.NORM, new byte[] { 0x11, 0x00, 0x03, 0x00, 0x00, 0x00 });
		Main.parse(200, Message.DIR_IN, Message.NORM, new byte[] { 0x01, 0x03, 0x00, 0x01, 0x01, 0x02, 0x05, 0x00, 0x0D });
		// ACK, NAK and RESET carry no bytes. The test expects the ACK row to take its device,
		// CASHLESS1, from the exchange before it.
		Main.parse(300, Message.DIR_OUT, Message.ACK, null);
		Main.parse(400, Message.DIR_IN, Message.NAK, null);
		Main.parse(500, Message.DIR_OUT, Message.RESET, null);
		List<Message> rows = Main.getMessages();
		assertEquals(5, rows.size());

		assertEquals("CASHLESS1", rows.get(0).getTextDevice());
		assertEquals("SETUP | Config Data", rows.get(0).getTextCommand());
		assertTrue(rows.get(0).getTextOptions().contains("VMC Feature level=3"));

		assertEquals(Message.DIR_IN, rows.get(1).getDirection());
		assertEquals("CASHLESS1", rows.get(1).getTextDevice());
		assertEquals("Config Data", rows.get(1).getTextCommand());
		assertTrue(rows.get(1).getTextOptions().contains("Decimal Places=2"));

		assertEquals("ACK", rows.get(2).getTextCommand());
		assertEquals("CASHLESS1", rows.get(2).getTextDevice());
		assertEquals("NAK", rows.get(3).getTextCommand());
		assertEquals("BUS RESET", rows.get(4).getTextCommand());
	}

	@Test
	public void timeColumnIsExactToTheTenthOfAMillisecond() {
		// Timestamps count microseconds. 152401800 splits into 152 whole seconds before the
		// apostrophe and 401.8 ms after it.
		Main.parse(201200, Message.DIR_OUT, Message.RESET, null);
		Main.parse(152401800, Message.DIR_OUT, Message.RESET, null);
		assertEquals("000000'201.2ms", Main.getMessages().get(0).getNiceTimestamp());
		assertEquals("000152'401.8ms", Main.getMessages().get(1).getNiceTimestamp());
	}

	@Test
	public void answersDecodeAgainstTheirRequest() {
		// The answer 05 00 78 is named Vend approved only because the 13 request comes before it.
		// 00 78 read high byte first is 120.
		Main.parse(100, Message.DIR_OUT, Message.NORM, new byte[] { 0x13, 0x00, 0x00, 0x78, 0x00, 0x00 });
		Main.parse(200, Message.DIR_IN, Message.NORM, new byte[] { 0x05, 0x00, 0x78 });
		Message m = Main.getMessages().get(1);
		assertEquals("CASHLESS1", m.getTextDevice());
		assertEquals("Vend approved", m.getTextCommand());
		assertTrue(m.getTextOptions().contains("Vend Amount - scaled=120"));

		// bill validator SETUP: an escrow byte FF has escrow, 00 has none
		for (byte escrow : new byte[] { (byte) 0xFF, 0x00 }) {
			// The timestamp is taken from the row count, so each frame gets a later time. The two
			// passes fill rows 2 to 5, which puts the FF answer at index 3 and the 00 answer at
			// index 5.
			Main.parse(Main.getMessages().size() * 100 + 100, Message.DIR_OUT, Message.NORM, new byte[] { 0x31 });
			Main.parse(Main.getMessages().size() * 100 + 100, Message.DIR_IN, Message.NORM, new byte[] { 0x01, 0x18, 0x40, 0x00, 0x0A, 0x02, 0x00, 0x64, 0x00, 0x00, escrow, 0x05, 0x0A });
		}
		assertTrue(Main.getMessages().get(3).getTextOptions().contains("Escrow capability=Yes"));
		assertTrue(Main.getMessages().get(5).getTextOptions().contains("Escrow capability=No"));
	}

	@Test
	public void stateByteMarksTheRowsErrors() {
		// State 0x02 leaves the frame decoded as POLL and adds the checksum error text to the row.
		Main.parse(100, Message.DIR_OUT, Message.NORM, new byte[] { 0x12 }, (byte) 0x02);
		Message m = Main.getMessages().get(0);
		assertEquals("POLL", m.getTextCommand());
		assertEquals("<html>Checksum ERROR</html>", m.getError());
	}

	@Test
	public void subcommandsSetLaterDecodeTheAnswer() {
		// The first payload byte, 5, picks the subcommand set after the CommandInfo was built, and
		// the next byte, 7, fills its Value option.
		CommandInfo poll = new CommandInfo((byte) 2, "POLL", "", List.of(new Option(Byte.class, "Raw", "")), (List<Option>) null);
		HashMap<Byte, CommandInfo> subs = new HashMap<>();
		subs.put((byte) 5, new CommandInfo((byte) 5, "Five", "", null, List.of(new Option(Byte.class, "Value", ""))));
		poll.setSubcommands(subs);
		Message m = new Message(DeviceManager.devices.get((byte) 0x10), poll, null, 0, ByteBuffer.wrap(new byte[] { 5, 7 }));
		assertEquals("Five", m.getTextCommand());
		assertTrue(m.getTextOptions().contains("Value=7"));
	}

	@Test
	public void eightByteDateSerializesToEightBytes() throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(35);
		// The buffer has room for 35 bytes, so a final position of 8 shows that exactly eight were
		// written.
		new Message().serializeOption(new Option(new Date8Byte(), "Date", ""), new GregorianCalendar(2026, 1, 3, 4, 5, 6), buf);
		assertEquals(8, buf.position());
	}
}
