/*
 * Checks that a command list entry rebuilds its raw message bytes and option controls when its
 * device, command, sub-subcommand and length choices change, without leaving old controls behind.
 * The test puts a made-up device into DeviceManager.devices, drives the entry's combo boxes on the
 * Swing event thread, then counts labels and option panels in the entry's content.
 */
package com.telmevo.mdbcontroller.objects.commands;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telmevo.mdbcontroller.TestApp;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo.Option;
import com.telmevo.mdbcontroller.objects.commands.CommandListEntry.OptionPanel;
import com.telmevo.mdbcontroller.objects.devices.DeviceInfo;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;

public class CommandListEntryTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	/**
	 * Counts every component below c that matches p, nested ones included, but not c itself.
	 */
	static int count(Container c, Predicate<Component> p) {
		int n = 0;
		for (Component k : c.getComponents())
			n += (p.test(k) ? 1 : 0) + (k instanceof Container ? count((Container) k, p) : 0);
		return n;
	}

	// The shipped tables have no variable-length sub-subcommand in a request: the test puts a device with two of them
	// (and a plain subcommand beside them) in place of EXPERIMENTAL1 (0xE0) while it runs.
	@Test
	public void variableLengthSubSubcommandKeepsOneSetOfControls() throws Exception {
		Option a = new Option(Byte.class, "A", ""), b = new Option(Byte.class, "B", "");
		HashMap<Byte, List<Option>> lengths = new HashMap<>();
		lengths.put((byte) 1, List.of(a));
		lengths.put((byte) 2, List.of(a, b));
		HashMap<Byte, CommandInfo> subSubs = new HashMap<>();
		subSubs.put((byte) 0, new VariableCommandInfo((byte) 0, "V0", "", lengths, null));
		subSubs.put((byte) 1, new VariableCommandInfo((byte) 1, "V1", "", lengths, null));
		HashMap<Byte, CommandInfo> subs = new HashMap<>();
		subs.put((byte) 0, new CommandInfo((byte) 0, "S", "", subSubs, true));
		subs.put((byte) 1, new CommandInfo((byte) 1, "T", "", null, (List<Option>) null));
		HashMap<Byte, CommandInfo> cmds = new HashMap<>();
		cmds.put((byte) 1, new CommandInfo((byte) 1, "C", "", subs, true));
		DeviceInfo dev = new DeviceInfo((byte) 0xE0, "TEST", "", cmds);
		// put returns the previous entry for 0xE0, and the finally block writes it back so later
		// tests see the shipped table.
		DeviceInfo old = DeviceManager.devices.put((byte) 0xE0, dev);
		try {
			Command cmd = new Command(new Message(), "t", 500, false);
			CommandListEntry entry = new CommandListEntry(cmd);
			Predicate<Component> lengthLabel = k -> k instanceof JLabel && "Command length:".equals(((JLabel) k).getText());
			Predicate<Component> optionPanel = k -> k instanceof OptionPanel;
			// invokeAndWait runs the selections on the event thread and waits for them, so each
			// listener has finished before the next assertion; a failed assertion comes back
			// wrapped in an InvocationTargetException and fails the test.
			SwingUtilities.invokeAndWait(() -> {
				// Relies on the layout: the device combo is child 1 and the command combo is child
				// 3 of editPanel's second child.
				Container peripheralAndCommand = (Container) entry.editPanel.getComponent(1);
				((JComboBox<?>) peripheralAndCommand.getComponent(1)).setSelectedItem(dev);
				((JComboBox<?>) peripheralAndCommand.getComponent(3)).setSelectedItem(cmds.get((byte) 1));
				// command C brings subcommand S, sub-subcommand V0 and its first length (1) in turn
				assertEquals("E1000000", Utils.byteArrayToStringNoSpace(cmd.getMsg().getRawData()));
				// Choosing 2, then 1, then 2 rebuilds the controls three times. The message then
				// holds E1 00 00 and one zero byte for each of length 2's two options, and only
				// two option panels may remain.
				entry.variableSubSubCommand.setSelectedItem((byte) 2);
				entry.variableSubSubCommand.setSelectedItem((byte) 1);
				entry.variableSubSubCommand.setSelectedItem((byte) 2);
				assertEquals("E100000000", Utils.byteArrayToStringNoSpace(cmd.getMsg().getRawData()));
				assertEquals(2, count(entry.content, optionPanel));

				entry.subSubCommand.setSelectedItem(subSubs.get((byte) 1));
				// V1 starts at its first length, 1, so a single option byte follows sub-subcommand
				// 01.
				assertEquals("E1000100", Utils.byteArrayToStringNoSpace(cmd.getMsg().getRawData()));
				assertEquals(1, count(entry.content, lengthLabel));
				assertEquals(1, count(entry.content, optionPanel));
				// T has no sub-subcommands and no options, so only E1 01 is left and the length
				// label must be gone.
				entry.subCommand.setSelectedItem(subs.get((byte) 1));
				assertEquals("E101", Utils.byteArrayToStringNoSpace(cmd.getMsg().getRawData()));
				assertEquals(0, count(entry.content, lengthLabel));
			});
		} finally {
			DeviceManager.devices.put((byte) 0xE0, old);
		}
	}
}
