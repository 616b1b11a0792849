/*
 * Provides a Swing window that lists user commands and a background thread that sends queued
 * commands over USB one at a time. Callers add work to the static DelayQueue through schedule,
 * sendCmd or sendReset, and the scheduler thread takes each due entry and sends it. After each
 * send the thread waits up to 100 ms for processCommand to report a reply; if none arrives, any
 * pending SimpleVMC callback gets a NAK. The list panels, the entries list and the queue are
 * static, so every dialog instance shares them, and init must run before processCommand is called.
 */
package com.telmevo.mdbcontroller.objects.commands;

import com.telmevo.mdbcontroller.USBManagerHighLevel;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.Pair;
import com.telmevo.mdbcontroller.simplevmc.Callback;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMC;
import com.telmevo.mdbcontroller.storage.PreferencesStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class CommandListDialog extends JDialog {
	/**
	 * Queue element whose nanos field is an absolute deadline on the System.nanoTime clock, so
	 * re-queuing only needs nanos to be moved forward.
	 */
	public static class ScheduledCommand implements Delayed {
		public long nanos;
		/**
		 * -1 means send once; any value of zero or more re-queues the command that many
		 * milliseconds after each send.
		 */
		public long periodMillis;
		public boolean reset = false;
		public byte[] raw;
		public Callback callback;
		public boolean simVMC;
		
		public ScheduledCommand(long delayNanos, long periodMillis, byte[] data, Callback callback, boolean simVMC) {
			nanos = System.nanoTime() + delayNanos;
			this.periodMillis = periodMillis;
			raw = data;
			this.callback = callback;
			this.simVMC = simVMC;
		}
		
		public ScheduledCommand(long delayNanos, long periodMillis, byte[] data, Callback callback, boolean simVMC, boolean reset) {
			nanos = System.nanoTime() + delayNanos;
			this.periodMillis = periodMillis;
			raw = data;
			this.reset = reset;
			this.callback = callback;
			this.simVMC = simVMC;
		}
 
		@Override
		public int compareTo(Delayed o) {
			// Assumes every queued Delayed is a ScheduledCommand; the difference is reduced to its
			// sign instead of being cast to int, so large gaps cannot overflow.
			ScheduledCommand sc = (ScheduledCommand)o;
			long result = this.nanos - sc.nanos;
			if (result < 0)
				return -1;
			else if (result > 0)
				return 1;
			else
				return 0;
		}	
 
		@Override
		public long getDelay(TimeUnit unit) {
			// DelayQueue asks for the delay in nanoseconds; any other unit reports 0, meaning the
			// command is already due.
			if (unit != TimeUnit.NANOSECONDS)
				return 0;
			return nanos - System.nanoTime();
		}
	}

	final static JPanel contentPanel = new JPanel();
	public static List<Pair<Command, CommandListEntry>> entries = new ArrayList<Pair<Command, CommandListEntry>>();
	static JPanel content;
	private static final JPanel panel = new JPanel();
	private static final JLabel lblNewLabel = new JLabel("Command name:");
	private static final JTextField textField = new JTextField();
	private static final JButton btnNewButton = new JButton("Add");
	private final JCheckBox chckbxNewCheckBox = new JCheckBox("Always on top");
	private final JPanel panel_1 = new JPanel();
	public static AdvancedCommandScheduler scheduler;
	public static DelayQueue<ScheduledCommand> cmdQueue = new DelayQueue<ScheduledCommand>();
	public static ScheduledCommand currentCmd = null;
	static long lastCmdSend = -1;
	public static final long cmdTimeout = 100L;
	private final JPanel panel_2 = new JPanel();
	private final JButton btnNewButton_1 = new JButton("Bus Reset");
	public static CommandListDialog th;
	
	public class AdvancedCommandScheduler extends Thread {

		public AdvancedCommandScheduler() {
			super("Advanced command scheduler");
		}
		
		@Override
		public void run() {			
			try {
				synchronized(this) {
					// Holds the scheduler's monitor for the whole loop; wait() releases it so
					// processCommand can get in and notify.
					while (!Thread.interrupted()) {
						// poll returns only commands whose deadline has passed, or null, in which
						// case the thread sleeps 5 ms and checks again.
						ScheduledCommand cmd = cmdQueue.poll();
						if (cmd == null) {
							wait(5);
							continue;
						}
						// A SimpleVMC command taken while SimpleVMC is disabled is thrown away,
						// and a periodic one is not re-offered.
						if (cmd.simVMC && SimpleVMC.state == SimpleVMC.State.DISABLED)
							continue;
						if (cmd != null) {
							if (cmd.simVMC) {
								SimpleVMC.currentCallback = cmd.callback;
								sendCommand(cmd);
								// When the USB link is down, the command is not re-queued, so a
								// periodic command stops after this send.
								if (!USBManagerHighLevel.isConnected()) continue;
								if (cmd.periodMillis > -1) {
									// Example: periodMillis 500 gives a new deadline of now plus
									// 500,000,000 ns.
									cmd.nanos = System.nanoTime() + (cmd.periodMillis * 1000000);
									cmdQueue.offer(cmd);
								}
								
							} else {
								sendCommand(cmd);
								if (!USBManagerHighLevel.isConnected()) continue;
								if (cmd.periodMillis > -1) {
									cmd.nanos = System.nanoTime() + (cmd.periodMillis * 1000000);
									cmdQueue.offer(cmd);
								}
								
							}
						}
						// Wait for a response; processCommand() wakes this thread early
						wait(cmdTimeout);
						Logger.log(4, "{CommandListDIalog} processing cmd after WAIT " + System.currentTimeMillis());
						// currentCmd still set after the wait means processCommand did not run in
						// time; the callback is cleared before it runs so it gets its NAK only
						// once.
						if (currentCmd != null)
							if (SimpleVMC.currentCallback != null) {
								Callback cbk = SimpleVMC.currentCallback;
								SimpleVMC.currentCallback = null;
								cbk.run(Message.NAK, null);
							}
					}
				}
			} catch (InterruptedException e) {
				// close() interrupts the thread, which ends the loop here or at the interrupted()
				// check.
				return;
			}
		}

	}
	
	public static void processCommand(byte cmd, byte[] data) {
		Logger.log(4, "{CommandListDIalog} processing cmd after NOTIFY " + System.currentTimeMillis());
		// Synchronizing on a null scheduler throws, so init must run first; clearing currentCmd
		// stops the timeout path from sending a NAK.
		synchronized (scheduler) {
			currentCmd = null;
			scheduler.notify();
		}
	}
	
	public static void schedule(ScheduledCommand sc) {
		cmdQueue.offer(sc);
	}
	
	public static void unschedule(ScheduledCommand sc) {
		cmdQueue.remove(sc);
	}
	
	/**
	 * Delay 0 and period -1: the scheduler sends the bytes once, on its next poll.
	 */
	public static void sendCmd(byte[] raw) {
		cmdQueue.offer(new ScheduledCommand(0, -1, raw, null, false));
	}
	
	public static void sendReset() {
		cmdQueue.offer(new ScheduledCommand(0, -1, null, null, false, true));
	}
	
	void sendCommand(ScheduledCommand cmd) {
		currentCmd = cmd;
		lastCmdSend = System.currentTimeMillis();
		// The reset flag selects a bus reset and ignores raw, which sendReset leaves null.
		if (cmd.reset) {
			USBManagerHighLevel.sendReset();
		} else {
			USBManagerHighLevel.send(cmd.raw);
		}
		
	}

	/**
	 * Create the dialog.
	 */
	public CommandListDialog() {
		setTitle("Commands");
		setBounds(100, 100, 600, 400);
		// Keeps the most recently built dialog reachable through this static field; the static
		// panels are reused by every instance.
		CommandListDialog.th = this;
		setMinimumSize(new Dimension(600, 400));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		content = new JPanel() {
			@Override
			public void validate() {
				Logger.log(4, "CMDListDialog", "Validate");
				super.validate();
				// After layout, each CommandListEntry is held at its preferred height and allowed
				// a width of up to 1<<20 (1,048,576), so the vertical BoxLayout stretches rows
				// across but never down.
				for (Component c : getComponents()) {
					if (c instanceof CommandListEntry) {
						c.setSize(new Dimension(c.getSize().width, c.getPreferredSize().height));
						c.setMaximumSize(new Dimension(1 << 20, c.getPreferredSize().height));
						c.setMinimumSize(new Dimension(c.getMinimumSize().width, c.getPreferredSize().height));
					}
				}
			}
		};
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		contentPanel.add(scrollPane);
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		contentPanel.add(panel, BorderLayout.SOUTH);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setLayout(new BorderLayout(0, 0));
		
		chckbxNewCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAlwaysOnTop(chckbxNewCheckBox.isSelected());
			}
		});
		panel.add(chckbxNewCheckBox, BorderLayout.WEST);
		panel.add(panel_1, BorderLayout.EAST);
		
		panel_1.add(lblNewLabel);
		lblNewLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		panel_1.add(textField);
		textField.setAlignmentX(Component.RIGHT_ALIGNMENT);
		textField.setColumns(10);
		panel_1.add(btnNewButton);
		
		panel.add(panel_2, BorderLayout.CENTER);
		
		btnNewButton_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendReset();
			}
		});
		panel_2.add(btnNewButton_1);
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String txt = textField.getText();
				// With no name typed, picks one above the highest number that follows the
				// 12-character prefix "New Command "; for example, "New Command 3" and "New
				// Command 7" give "New Command 8". Suffixes that do not parse are logged and
				// skipped.
				if (txt == null || txt.isEmpty()) {
					long lastNewCmd = 0;
					for (Pair<Command, CommandListEntry> pair : entries) {
						String name = pair.getKey().getName();
						Logger.log(4, "Command name: " + name);
						if (name.startsWith("New Command ")) {
							try {
								long lng = Long.parseLong(name.substring(12));
								Logger.log(4, "Parsed: " + lng);
								if (lng > lastNewCmd)
									lastNewCmd = lng;
							} catch(Exception e2) {
								Logger.log(4, "Parsing error... " + name.substring(12));
							}
						}
					}
					txt = "New Command " + (lastNewCmd + 1);
				}
				Command cmd = new Command(new Message(), txt, 500, false);
				add(cmd);
				update();
				textField.setText("");
			}
		});
		update();
	}
	
	/**
	 * Nulling scheduler lets a later init() start a fresh thread.
	 */
	public void close() {
		if (scheduler != null) {
			Logger.log(4, "Scheduler interrupted");
			scheduler.interrupt();
			scheduler = null;
		}
	}
	
	public void init() {
		// Commands left from an earlier session are dropped before the new thread starts.
		cmdQueue.clear();
		currentCmd = null;
		scheduler = new AdvancedCommandScheduler();
		scheduler.start();
	}
	
	/**
	 * Always saves preferences asynchronously; the two-argument form lets bulk loading skip the
	 * save.
	 */
	public static void add(Command cmd) {
		entries.add(new Pair<Command, CommandListEntry>(cmd, new CommandListEntry(cmd)));
		PreferencesStorage.saveAsync();
	}
	
	public static void add(Command cmd, boolean save) {
		entries.add(new Pair<Command, CommandListEntry>(cmd, new CommandListEntry(cmd)));
		if (save)
			PreferencesStorage.saveAsync();
	}
	
	public static void remove(Command cmd) {
		for (Pair<Command, CommandListEntry> pair : entries) {
			// Matches by identity, not equals. Returning right after removal keeps the for-each
			// iterator from running on a list that was just changed.
			if (pair.getKey() == cmd) {
				entries.remove(pair);
				if (content != null) {
					content.remove(pair.getValue());
					contentPanel.revalidate();
					contentPanel.repaint();
				}
				PreferencesStorage.saveAsync();
				return;
			}
		}
	}
	
	public static void refresh() {
		// Calling validate runs the row-height fix in content's override.
		if (content != null)
			content.validate();
		if (contentPanel == null)
			return;
		contentPanel.revalidate();
		contentPanel.repaint();
	}
	/**
	 * Adds only entries whose panel is not yet shown, each at index 0. For example, with entries
	 * [A, B] both new, B ends up above A.
	 */
	public static void update() {
		if (content == null)
			return;
		List<Component> comps = Arrays.asList(content.getComponents());
		for (Pair<Command, CommandListEntry> entry : entries) {
			if (!comps.contains(entry.getValue())) {
				entry.getValue().setAlignmentY(CENTER_ALIGNMENT);
				content.add(entry.getValue(), 0);
				entry.getValue().invalidate();
			}
		}
		content.validate();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

}
