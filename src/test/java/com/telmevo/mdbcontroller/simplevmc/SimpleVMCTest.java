package com.telmevo.mdbcontroller.simplevmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;
import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.SerialCommunicationManager;
import com.telmevo.mdbcontroller.TestApp;
import com.telmevo.mdbcontroller.USBManagerHighLevel;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.CommandListEntry;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;

// Master mode over a pseudo-terminal pair (socat): the test is the MDB-USB interface with one coin changer (0x08) on the bus;
// every other address answers NACK unless the test queues answers for it.
public class SimpleVMCTest {
	static Process socat;
	static final List<String> sent = new CopyOnWriteArrayList<>();
	static final Map<String, Queue<String>> script = new ConcurrentHashMap<>();
	static volatile boolean justReset;
	static SimpleVMCDialog dialog;

	@BeforeClass
	public static void connect() throws Exception {
		TestApp.start();
		dialog = Main.vmcDialog;
		File dir = Files.createTempDirectory("mdb").toFile();
		String program = dir + "/program", iface = dir + "/interface";
		// raw,echo=0 passes bytes unchanged and keeps the program from reading its own lines back.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + program, "pty,raw,echo=0,link=" + iface).start();
		// socat creates the links asynchronously, so the test waits for both.
		await(() -> new File(program).exists() && new File(iface).exists());
		OutputStream out = new FileOutputStream(iface);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(iface), "ASCII"));
		Thread bus = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null;) {
					// "M,1" is acknowledged with "m,ACK"; other lines that are not requests get no
					// reply.
					String a = l.equals("M,1") ? "m,ACK" : null;
					// Only "R," requests are logged and answered, with "p," in front of the
					// answer.
					if (l.startsWith("R,")) {
						sent.add(l);
						String p = answer(l);
						a = p == null ? null : "p," + p;
					}
					if (a != null)
						out.write((a + "\n").getBytes("ASCII"));
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread, so the blocked readLine does not keep the JVM alive; the loop ends when
		// socat is destroyed and the stream fails.
		bus.setDaemon(true);
		bus.start();
		Main.mode = 1;
		// Connects to the program side of the pair; the test owns the interface side.
		SerialCommunicationManager.connect(SerialPort.getCommPort(program), null, null);
		await(() -> USBManagerHighLevel.hasStarted() && dialog.chckbxActive.isEnabled());
	}

	@AfterClass
	public static void disconnect() throws Exception {
		USBManagerHighLevel.exitSync(true, null);
		Main.mode = 0;
		socat.destroy();
	}

	@Before
	public void quiet() throws Exception {
		// Every test starts with the VMC inactive.
		if (dialog.chckbxActive.isSelected())
			click(dialog.chckbxActive);
		Thread.sleep(300);
		await(() -> button(dialog, "Vend").isEnabled()); // an insufficient-funds notice has run its course
		// Cleared after the wait, so late traffic from the previous test neither lands in this log
		// nor uses up this test's answers.
		script.clear();
		sent.clear();
	}

	// The coin changer; the test can queue other answers to a request ahead of these ("-": no answer)
	static String answer(String r) {
		Queue<String> q = script.get(r);
		String a = q == null ? null : q.poll();
		if (a != null)
			return a.equals("-") ? null : a;
		// Requests whose address starts with 0 go to the changer below; everything else is
		// refused.
		if (!r.startsWith("R,0"))
			return "NACK";
		switch (r) {
		case "R,08": justReset = true; return "ACK";
		case "R,09": return "0319780502003F0102040A1428"; // level 3, scaling 5, 2 decimals, coins 1 2 4 10 20 40
		case "R,0A": return "00000A0A08050300"; // tubes 10 10 8 5 3 0
		// JUST RESET (0B) comes only on the first POLL after a RESET; later POLLs get ACK.
		case "R,0B": if (justReset) { justReset = false; return "0B"; } return "ACK";
		default: return "ACK";
		}
	}

	static void script(String request, String... answers) {
		script.put(request, new ConcurrentLinkedQueue<>(Arrays.asList(answers)));
	}

	static List<String> changer() {
		return sent.stream().filter(s -> s.startsWith("R,0")).collect(Collectors.toList());
	}

	static void await(BooleanSupplier cond) throws InterruptedException {
		// Fails after 8 s and shows the bus log.
		for (long end = System.currentTimeMillis() + 8000; !cond.getAsBoolean(); Thread.sleep(10))
			assertTrue("timed out; bus: " + sent, System.currentTimeMillis() < end);
	}

	static void click(AbstractButton b) throws Exception {
		// Clicks on the event thread and waits until the listeners have run.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			if (k instanceof Container)
				l.addAll(all((Container) k, type));
		}
		return l;
	}

	static AbstractButton button(Container c, String text) {
		// Throws NoSuchElementException if no button has this text.
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void commandBuiltInAnEntryIsSentByTheScheduler() throws Exception {
		click(button(CommandListDialog.th.getContentPane(), "Add"));
		CommandListEntry entry = CommandListDialog.entries.get(CommandListDialog.entries.size() - 1).getValue();
		click(button(entry, "Edit"));
		// The hex field is the only plain JTextField; the spinner editors are
		// JFormattedTextFields.
		JTextField hex = all(entry, JTextField.class).stream().filter(f -> !(f instanceof JFormattedTextField)).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			List<JComboBox> combos = all(entry, JComboBox.class);
			combos.get(0).setSelectedItem(DeviceManager.devices.get((byte) 0x08));
			combos.get(1).setSelectedItem(DeviceManager.devices.get((byte) 0x08).getCommands().get((byte) 5)); // DISPENSE
			List<JSpinner> spinners = all(entry, JSpinner.class);
			spinners.get(0).setValue(100); // run every 100 ms
			spinners.get(1).setValue(4); // coin type
			spinners.get(2).setValue(2); // number of coins
		});
		// DISPENSE (0x0D), with count 2 in the high nibble and coin type 4 in the low nibble:
		// 0x24.
		assertEquals("0D24", hex.getText());

		click(button(entry, "Run"));
		await(() -> sent.contains("R,0D,24"));
		// Run sends exactly once.
		assertEquals(List.of("R,0D,24"), sent);

		AbstractButton active = button(entry, "Active");
		click(active);
		// At a 100 ms period, four sends take about 400 ms.
		await(() -> sent.size() >= 4);
		click(active);
		// Lets any send already under way finish, then expects none in the next 300 ms.
		Thread.sleep(200);
		int n = sent.size();
		Thread.sleep(300);
		assertEquals(n, sent.size());

		click(active);
		// Once reactivated, the entry sends again.
		await(() -> sent.size() >= n + 2);
		click(button(entry, "Delete"));
		assertFalse(CommandListDialog.entries.stream().anyMatch(p -> p.getValue() == entry));
		Thread.sleep(200);
		int m = sent.size();
		Thread.sleep(300);
		// Deleting an active entry must also stop its schedule.
		assertEquals(m, sent.size());
	}

	@Test
	public void changerIsEnabledCreditsCoinsAndPaysOut() throws Exception {
		SimpleVMC vmc = dialog.vmc;
		click(dialog.chckbxActive); // VMC active
		await(() -> vmc.changer.state == SimpleVMC.InitState.ENABLED);
		// The full init sequence, which ends with R,0C once the changer is ENABLED.
		assertEquals(List.of("R,08", "R,0B", "R,09", "R,0A", "R,0C,FFFFFFFF"), changer());

		script("R,0B", "52094403"); // 0.20 to tube 2 (9 coins), 1.00 to the cash box
		await(() -> dialog.display.getText().equals(SimpleVMCDialog.onCredit.replace("%c", "1.20")));
		assertEquals(1.20, vmc.credit, 1e-9);

		dialog.spinner.setValue(1.50);
		click(button(dialog, "Vend"));
		// 1.50 exceeds 1.20, and the credit must stay unchanged.
		assertEquals(SimpleVMCDialog.State.INSUFF_FUNDS, dialog.state);
		assertEquals(SimpleVMCDialog.insuffFunds.replace("%c", "1.20"), dialog.display.getText());
		assertEquals(1.20, vmc.credit, 1e-9);

		sent.clear();
		vmc.dispenseWholeCredit(); // 24 units, largest coins first: 1 x 20 (type 4), 1 x 4 (type 2)
		await(() -> vmc.credit == 0);
		assertEquals(List.of("R,0D,14", "R,0D,12"), changer().stream().filter(s -> s.startsWith("R,0D")).collect(Collectors.toList()));
		assertEquals(SimpleVMCDialog.State.IDLE, dialog.state);
	}

	@Test
	public void changerInitRetriesThenGivesUp() throws Exception {
		// RESET unanswered or refused: three more tries, then the next peripheral; every peripheral does the same
		script("R,08", "NACK", "-", "NACK", "-");
		click(dialog.chckbxActive); // VMC active
		await(() -> SimpleVMC.state == SimpleVMC.State.POLLING);
		List<String> resets = new ArrayList<>();
		// Four RESETs per peripheral: the first try plus three retries.
		for (String a : new String[] { "R,08", "R,30", "R,10", "R,60" })
			resets.addAll(List.of(a, a, a, a));
		assertEquals(resets, sent);
		// The changer stays in RESET after the VMC gives up on it.
		assertEquals(SimpleVMC.InitState.RESET, dialog.vmc.changer.state);

		// POLL without JUST RESET: three more POLLs, then RESET again; SETUP refused: RESET again
		quiet();
		// Four ACKs: the first POLL plus three retries, none with JUST RESET.
		script("R,0B", "ACK", "ACK", "ACK", "ACK");
		script("R,09", "NACK");
		click(dialog.chckbxActive); // VMC active
		await(() -> dialog.vmc.changer.state == SimpleVMC.InitState.ENABLED);
		// Round 1: RESET and four POLLs; round 2: SETUP refused; round 3 completes.
		assertEquals(List.of("R,08", "R,0B", "R,0B", "R,0B", "R,0B", "R,08", "R,0B", "R,09", "R,08", "R,0B", "R,09", "R,0A", "R,0C,FFFFFFFF"), changer());
	}

	// The credit is summed in doubles (0.50 + 0.20 + 0.10 = 0.7999999999999999).
	@Test
	public void vendWithExactlyTheCreditGoesAhead() throws Exception {
		SimpleVMC vmc = dialog.vmc;
		click(dialog.chckbxActive); // VMC active
		await(() -> vmc.changer.state == SimpleVMC.InitState.ENABLED);
		script("R,0B", "53055208", "5109"); // 0.50, 0.20, 0.10 to the tubes
		await(() -> Math.abs(vmc.credit - 0.80) < 1e-9);
		dialog.spinner.setValue(0.80);
		click(button(dialog, "Vend"));
		// A credit exactly equal to the price must be accepted, not treated as insufficient.
		assertEquals(SimpleVMCDialog.State.VENDING, dialog.state);
		click(button(dialog, "Cancel vend"));
		await(() -> vmc.credit == 0);
	}

	// Cashless reader 0x10: the third failure of a setup step starts the reader over with a RESET and leaves no retry of the
	// step queued (a retry answered ACK would pass for the RESET's answer)
	@Test
	public void cashlessSetupStepFailingThreeTimesOnlyResets() throws Exception {
		String config = "R,11,0001000007", prices = "R,11,01FFFF0000", enable = "R,14,01", data = "0101197805020500";
		script("R,12", "00", "ACK", "ACK", "ACK"); // setup data refused, then two POLLs without it
		script(config, "NACK");
		cashlessGivesUp("R,10", "R,12", config, "R,12", "R,12");
		script("R,12", "00");
		script(config, data);
		script(prices, "NACK", "NACK", "NACK", "ACK"); // max/min prices refused
		cashlessGivesUp("R,10", "R,12", config, prices, prices, prices);
		script("R,12", "00");
		script(config, data);
		script(prices, "ACK");
		script(enable, "NACK", "NACK", "NACK", "ACK"); // reader enable refused
		cashlessGivesUp("R,10", "R,12", config, prices, enable, enable, enable);
	}

	// Starts the VMC; the reader's RESET after the failures is refused, so it is tried four times and the reader left
	void cashlessGivesUp(String... steps) throws Exception {
		// Only the first RESET is acknowledged; later RESETs fall through to NACK.
		script("R,10", "ACK");
		click(dialog.chckbxActive); // VMC active
		await(() -> SimpleVMC.state == SimpleVMC.State.POLLING);
		Thread.sleep(500); // a retry would have been sent by now
		List<String> expected = new ArrayList<>(List.of(steps));
		expected.addAll(List.of("R,10", "R,10", "R,10", "R,10"));
		// The "R,1" filter keeps only the cashless reader's traffic.
		assertEquals(expected, sent.stream().filter(s -> s.startsWith("R,1")).collect(Collectors.toList()));
		quiet();
	}

	// A POLL reply with a begin session (funds 0x0014 x 5 / 10^2 = 1.00) and a time/date request (0B) after it
	@Test
	public void cashlessBeginSessionAmongOtherMessagesCredits() throws Exception {
		script("R,10", "ACK");
		script("R,12", "00", "0300140B");
		script("R,11,0001000007", "0101197805020500"); // level 1, scaling 5, 2 decimals
		script("R,11,01FFFF0000", "ACK");
		script("R,14,01", "ACK");
		click(dialog.chckbxActive); // VMC active
		await(() -> dialog.display.getText().equals(SimpleVMCDialog.onCredit.replace("%c", "1.00")));
		assertEquals(1.00, dialog.vmc.credit, 1e-9);
		assertEquals(0, dialog.vmc.creditFromCashless);
		assertEquals(1, sent.stream().filter(s -> s.equals("R,10")).count()); // the funds were not read as JUST RESET
	}

	// A refused DISPENSE is sent again once the changer is idle, before the next coin group
	@Test
	public void refusedDispenseIsSentAgain() throws Exception {
		SimpleVMC vmc = dialog.vmc;
		click(dialog.chckbxActive); // VMC active
		await(() -> vmc.changer.state == SimpleVMC.InitState.ENABLED);
		script("R,0B", "52094403"); // 1.20
		await(() -> Math.abs(vmc.credit - 1.20) < 1e-9);
		script("R,0D,14", "NACK");
		sent.clear();
		vmc.dispenseWholeCredit();
		await(() -> vmc.credit == 0);
		assertEquals(List.of("R,0D,14", "R,0D,14", "R,0D,12"), changer().stream().filter(s -> s.startsWith("R,0D")).collect(Collectors.toList()));
	}
}
