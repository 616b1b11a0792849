package com.telmevo.mdbcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telmevo.mdbcontroller.objects.commands.Message;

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
		Main.parse(100, (byte) 1, (byte) 3, new byte[] { 0x11, 0x00, 0x03, 0x00, 0x00, 0x00 });
		Main.parse(200, (byte) 0, (byte) 3, new byte[] { 0x01, 0x03, 0x00, 0x01, 0x01, 0x02, 0x05, 0x00, 0x0D });
		Main.parse(300, (byte) 1, (byte) 0, null);
		Main.parse(400, (byte) 0, (byte) 2, null);
		Main.parse(500, (byte) 1, (byte) 4, null);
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
	public void stateByteMarksTheRowsErrors() {
		Main.parse(100, (byte) 1, (byte) 3, new byte[] { 0x12 }, (byte) 0x02);
		Message m = Main.getMessages().get(0);
		assertEquals("POLL", m.getTextCommand());
		assertEquals("<html>Checksum ERROR</html>", m.getError());
	}
}
