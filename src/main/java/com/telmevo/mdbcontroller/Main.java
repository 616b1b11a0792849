/*
 * Builds and runs the main window of an MDB bus monitor. main sets up the managers, stored
 * preferences and dialogs, looks up the firmware version on a background thread and then builds
 * the Swing window on the event thread. Captured frames come in through parse, which turns each
 * one into a Message using the last outgoing master frame as context and appends it to the shared
 * message list; the frame is also written to the live log when logging is on. updateTable then
 * tells the table about new rows, queueing at most one refresh at a time. Menu actions load, save
 * or export that list, switch mode, drive the relay and manage license keys.
 */
package com.telmevo.mdbcontroller;

import com.telmevo.mdbcontroller.bugreport.LogFile;
import com.telmevo.mdbcontroller.console.ConsoleWindow;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.CommandManager;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.objects.devices.DeviceInfo;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;
import com.telmevo.mdbcontroller.remotesniffer.MQTTManager;
import com.telmevo.mdbcontroller.remotesniffer.RemoteSnifferDialog;
import com.telmevo.mdbcontroller.remotesniffer.RemoteSnifferEntry;
import com.telmevo.mdbcontroller.remotesniffer.RemoteSnifferFilter;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMCDialog;
import com.telmevo.mdbcontroller.storage.AnlStorage;
import com.telmevo.mdbcontroller.storage.DataStorage;
import com.telmevo.mdbcontroller.storage.DeviceLogStorage;
import com.telmevo.mdbcontroller.storage.LogStorage;
import com.telmevo.mdbcontroller.storage.PreferencesStorage;
import com.telmevo.mdbcontroller.utils.BareSortedArrayList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.json.JSONObject;

public class Main {

	/**
	 * Foreground and background pairs for each message kind, returned by getColors. They are
	 * public and non-final, so they can be reassigned at run time, and the renderer reads them
	 * again on every paint.
	 */
	public static Color colorIn = Color.BLACK, colorOut = Color.BLACK, colorAckIn = new Color(0x006400), colorAckOut = new Color(0x006400),
			colorNak = Color.WHITE, colorReset = Color.WHITE;
	public static Color bgIn = new Color(0xDDEEFF), bgOut = new Color(0xFFF4D6), bgAckIn = new Color(0xE0F5E0), bgAckOut = new Color(0xD0EDD0),
			bgNak = new Color(0xC62828), bgReset = new Color(0x455A64);

	public static JTable table;
	public static JLabel bottomLabel;
	public static JButton btnNewButton;
	public static JMenuItem mntmRelayOn;
	public static JMenuItem mntmRelayOff;
	public static JMenuItem mntmAutoLicense;
	public static JMenuItem mntmNewMenuItem;
	public static SimpleVMCDialog vmcDialog;
	public static ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(4);
	/**
	 * 0 is sniffer and 1 is master (VMC), set from the Mode menu; changing it while connected
	 * restarts the USB session.
	 */
	public static byte mode = 0;
	public static long startTime = System.nanoTime();
	/**
	 * Filled in by the background thread that main starts; stays 0 until that lookup ends, and
	 * also when it fails.
	 */
	public static int currentFirmwareVersion = 0;
	/**
	 * Template of %field% placeholders used for the text log and the text export; File > Log
	 * format edits it and PreferencesStorage saves it.
	 */
	public static String textLogFormat = "[%timestamp%] %directionSymbol% %deviceName% %command% %options% %errors%";

	static JFrame frame;
	/**
	 * Every access in this class locks on the list itself, because the Loader thread and parse
	 * callers write to it while the table reads it on the event thread.
	 */
	static final BareSortedArrayList<Message> messages = new BareSortedArrayList<Message>();
	static AbstractTableModel model;
	/**
	 * Row count that the table model reports. It changes only on the event thread, inside the task
	 * queued by updateTable, so it can lag messages.size().
	 */
	static int shownRows = 0;
	/**
	 * True while a table refresh is queued; it is read and written only under the messages lock.
	 */
	static boolean updatePending = false;
	/**
	 * The group that setSavingEnabled switches on or off together: the three export items, Save,
	 * Save as and Log to file.
	 */
	static final List<JMenuItem> savingItems = new ArrayList<JMenuItem>();
	static JCheckBoxMenuItem chckbxmntmLogToFile;
	static RemoteSnifferDialog remoteSnifferDialog;
	static CommandListDialog commandListDialog;
	static ConsoleWindow consoleWindow;
	static PreferencesDialog preferencesDialog;
	static DfuDialog dfuDialog;
	static RemoteSnifferFilter remoteSnifferFilter;
	static JFileChooser fileChooser;

	/**
	 * Device and commands of the last outgoing NORM frame. createMessage uses them to tell which
	 * request an ACK, NAK, RET or incoming data frame answers, and clear sets them back to null.
	 */
	static DeviceInfo lastDevice;
	static CommandInfo lastMasterCmd;
	static CommandInfo lastSubCommand;

	/**
	 * The order must match the switch in getValueAt and the tips array in the renderer.
	 */
	static final String[] columns = new String[] { "Time", "Direction", "Device", "Command", "Options", "Errors" };

	/**
	 * Initialisation runs on the launching thread while the splash is shown; the window is built
	 * later on the event thread, and the splash is disposed only once the window exists.
	 */
	public static void main(String[] args) {
		Logger.init();
		Splash splash = new Splash();
		CommandManager.init();
		DeviceManager.init();
		DfuDialog.init();
		RemoteSnifferEntry.init();
		PreferencesStorage.loadOrCreate();
		preferencesDialog = new PreferencesDialog();
		consoleWindow = new ConsoleWindow();
		vmcDialog = new SimpleVMCDialog();
		commandListDialog = new CommandListDialog();
		commandListDialog.init();
		remoteSnifferDialog = new RemoteSnifferDialog();
		dfuDialog = new DfuDialog();
		remoteSnifferFilter = new RemoteSnifferFilter();
		// Runs off the event thread, so a slow server (fetchFirmwareVersion has 5 s timeouts) does
		// not hold up start-up; a failed lookup gives version 0.
		new Thread("Firmware version check") {
			public void run() {
				JSONObject json = fetchFirmwareVersion();
				currentFirmwareVersion = json == null ? 0 : json.getInt("version");
				Logger.log(4, "Main", "Latest firmware version: " + currentFirmwareVersion);
			}
		}.start();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createWindow();
				splash.dispose();
			}
		});
	}

	/**
	 * Must run on the event thread. It assigns the static table, label, button and menu fields
	 * that other methods use, so those fields are null until it has run; updateTable and
	 * resetRowHeights check for that.
	 */
	static void createWindow() {
		frame = new JFrame("MDB Controller");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBounds(100, 100, 1000, 600);

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		fileChooser = new JFileChooser();

		// The number passed to load picks both the dialog title and the reader: 0 capture, 1
		// device log, 2 analyser capture.
		JMenuItem mntmOpen = new JMenuItem("Open...");
		mntmOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load(0);
			}
		});
		mnFile.add(mntmOpen);
		JMenuItem mntmSave = new JMenuItem("Save");
		mntmSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes the current capture file; when there is none, save(null) asks for a file,
				// the same as Save as.
				save(DataStorage.file);
			}
		});
		mnFile.add(mntmSave);
		JMenuItem mntmSaveAs = new JMenuItem("Save as...");
		mntmSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save(null);
			}
		});
		mnFile.add(mntmSaveAs);
		mnFile.addSeparator();
		JMenuItem mntmImportDeviceLog = new JMenuItem("Import device log...");
		mntmImportDeviceLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load(1);
			}
		});
		mnFile.add(mntmImportDeviceLog);
		JMenuItem mntmImportAnalyser = new JMenuItem("Import analyser capture...");
		mntmImportAnalyser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load(2);
			}
		});
		mnFile.add(mntmImportAnalyser);
		mnFile.addSeparator();
		String[] exports = new String[] { "Export as text...", "Export as hex...", "Export as CSV..." };
		for (int i = 0; i < exports.length; i++) {
			// The loop index is also the export format (0 text, 1 hex, 2 CSV), copied to an
			// effectively final local so the listener can use it.
			int format = i;
			JMenuItem mntmExport = new JMenuItem(exports[i]);
			mntmExport.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File file = chooseFile(true, exports[format]);
					if (file != null)
						export(file, format);
				}
			});
			mnFile.add(mntmExport);
			savingItems.add(mntmExport);
		}
		mnFile.addSeparator();
		chckbxmntmLogToFile = new JCheckBoxMenuItem("Log to file...");
		chckbxmntmLogToFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking the box asks for a file. Unticking it, or cancelling the chooser, closes
				// any open writer, and the box is then set from LogStorage.log, so a cancelled
				// choice leaves it unticked.
				File file = chckbxmntmLogToFile.isSelected() ? chooseFile(true, "Log to file") : null;
				if (file != null) {
					LogStorage.setFile(file);
				} else if (LogStorage.pw != null) {
					LogStorage.pw.close();
				}
				LogStorage.log = file != null;
				chckbxmntmLogToFile.setSelected(LogStorage.log);
			}
		});
		mnFile.add(chckbxmntmLogToFile);
		JCheckBoxMenuItem chckbxmntmLogAsHex = new JCheckBoxMenuItem("Log as hex");
		chckbxmntmLogAsHex.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LogStorage.hex = chckbxmntmLogAsHex.isSelected();
			}
		});
		mnFile.add(chckbxmntmLogAsHex);
		mnFile.addSeparator();
		JMenuItem mntmColors = new JMenuItem("Colors...");
		mntmColors.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preferencesDialog.update();
				preferencesDialog.setVisible(true);
			}
		});
		mnFile.add(mntmColors);
		JMenuItem mntmLogFormat = new JMenuItem("Log format...");
		mntmLogFormat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String format = (String) JOptionPane.showInputDialog(frame,
						"Format of the text log and export. Fields: %rawTimestamp% %timestamp% %deviceAddress% %deviceName% %command%\n"
								+ "%directionText% %directionSymbol% %options% %errors% %rawData%",
						"Log format", JOptionPane.PLAIN_MESSAGE, null, null, textLogFormat);
				// A cancelled input dialog returns null and keeps the old format.
				if (format != null) {
					textLogFormat = format;
					PreferencesStorage.saveAsync();
				}
			}
		});
		mnFile.add(mntmLogFormat);
		JMenuItem mntmClear = new JMenuItem("Clear table");
		mntmClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});
		mnFile.add(mntmClear);
		JMenuItem mntmBugReport = new JMenuItem("Save bug report...");
		mntmBugReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LogFile[] logs = LogFile.list(new File("logs"));
				// Nothing happens if the logs folder holds no sessions. The first session is
				// preselected, and cancelling either dialog saves nothing.
				if (logs.length == 0)
					return;
				LogFile log = (LogFile) JOptionPane.showInputDialog(frame, "Choose the session to report:", "Bug report",
						JOptionPane.QUESTION_MESSAGE, null, logs, logs[0]);
				File file = log == null ? null : chooseFile(true, "Save bug report");
				try {
					if (file != null)
						log.saveTo(file);
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(frame, "Can't save the bug report: " + e1.getMessage(), "Bug report", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		mnFile.add(mntmBugReport);
		savingItems.add(mntmSave);
		savingItems.add(mntmSaveAs);
		savingItems.add(chckbxmntmLogToFile);

		JMenu mnMode = new JMenu("Mode");
		menuBar.add(mnMode);
		ButtonGroup modeGroup = new ButtonGroup();
		JRadioButtonMenuItem rdbtnmntmSniffer = new JRadioButtonMenuItem("Sniffer", true);
		JRadioButtonMenuItem rdbtnmntmMaster = new JRadioButtonMenuItem("Master (VMC)");
		modeGroup.add(rdbtnmntmSniffer);
		modeGroup.add(rdbtnmntmMaster);
		mnMode.add(rdbtnmntmSniffer);
		mnMode.add(rdbtnmntmMaster);
		// Shared by both radio items. Picking the mode that is already active is ignored;
		// otherwise the new mode is stored and, if USB is connected, the session is restarted on a
		// worker thread so the menu does not block.
		ActionListener modeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				byte newMode = (byte) (rdbtnmntmMaster.isSelected() ? 1 : 0);
				if (newMode == mode)
					return;
				mode = newMode;
				if (USBManagerHighLevel.isConnected()) {
					new Thread("Mode change") {
						public void run() {
							USBManagerHighLevel.start(null, null);
						}
					}.start();
				}
			}
		};
		rdbtnmntmSniffer.addActionListener(modeListener);
		rdbtnmntmMaster.addActionListener(modeListener);
		mnMode.addSeparator();
		JMenuItem mntmCommands = new JMenuItem("Commands...");
		mntmCommands.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commandListDialog.setVisible(true);
			}
		});
		mnMode.add(mntmCommands);
		JMenuItem mntmVmcSimulator = new JMenuItem("VMC simulator...");
		mntmVmcSimulator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				vmcDialog.setVisible(true);
			}
		});
		mnMode.add(mntmVmcSimulator);

		JMenu mnDevice = new JMenu("Device");
		menuBar.add(mnDevice);
		mntmRelayOn = new JMenuItem("Relay on");
		// Both relay items start disabled and are enabled by the success callback in connect. They
		// use USB when it is connected and MQTTManager otherwise.
		mntmRelayOn.setEnabled(false);
		mntmRelayOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (USBManagerHighLevel.isConnected())
					USBManagerHighLevel.relayOn();
				else
					MQTTManager.relayOn();
			}
		});
		mnDevice.add(mntmRelayOn);
		mntmRelayOff = new JMenuItem("Relay off");
		mntmRelayOff.setEnabled(false);
		mntmRelayOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (USBManagerHighLevel.isConnected())
					USBManagerHighLevel.relayOff();
				else
					MQTTManager.relayOff();
			}
		});
		mnDevice.add(mntmRelayOff);
		JMenuItem mntmConsole = new JMenuItem("Device console");
		mntmConsole.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				consoleWindow.setVisible(true);
			}
		});
		mnDevice.add(mntmConsole);
		mnDevice.addSeparator();
		JMenuItem mntmFirmwareUpdate = new JMenuItem("Firmware update...");
		mntmFirmwareUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dfuDialog.setVisible(true);
			}
		});
		mnDevice.add(mntmFirmwareUpdate);

		JMenu mnRemote = new JMenu("Remote");
		menuBar.add(mnRemote);
		JMenuItem mntmRemoteDevices = new JMenuItem("Remote devices...");
		mntmRemoteDevices.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remoteSnifferDialog.setVisible(true);
				RemoteSnifferDialog.refresh();
			}
		});
		mnRemote.add(mntmRemoteDevices);
		JMenuItem mntmSniffFilter = new JMenuItem("Sniff filter...");
		mntmSniffFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remoteSnifferFilter.setVisible(true);
			}
		});
		mnRemote.add(mntmSniffFilter);

		JMenu mnLicense = new JMenu("License");
		menuBar.add(mnLicense);
		mntmNewMenuItem = new JMenuItem("Enter license");
		// Starts disabled; disableConnection enables it once an unlicensed session has ended.
		mntmNewMenuItem.setEnabled(false);
		mntmNewMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLicenseDialog();
			}
		});
		mnLicense.add(mntmNewMenuItem);
		mntmAutoLicense = new JMenuItem("Auto license");
		// Starts disabled, and addLicense disables it again once a license unlocks the device.
		// requestLicense runs on its own thread because it makes a blocking HTTPS call.
		mntmAutoLicense.setEnabled(false);
		mntmAutoLicense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread("Auto license") {
					public void run() {
						requestLicense();
					}
				}.start();
			}
		});
		mnLicense.add(mntmAutoLicense);

		// The row count comes from shownRows, not from the list, so the table only sees rows that
		// updateTable has announced. If a row lies past the end of the list, for example just
		// after clear, getMessage returns null and the cell is left blank.
		model = new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return shownRows;
			}

			@Override
			public int getColumnCount() {
				return columns.length;
			}

			@Override
			public String getColumnName(int column) {
				return columns[column];
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				Message m = getMessage(rowIndex);
				if (m == null)
					return null;
				switch (columnIndex) {
				case 0:
					return m.getNiceTimestamp();
				case 1:
					// Any direction other than DIR_IN is shown as OUT.
					return m.getDirection() == Message.DIR_IN ? "IN" : "OUT";
				case 2:
					return m.getTextDevice();
				case 3:
					return m.getTextCommand();
				case 4:
					return m.getTextOptions();
				default:
					return m.getError();
				}
			}
		};
		table = new JTable(model);
		table.setFillsViewportHeight(true);
		table.getColumnModel().getColumn(0).setPreferredWidth(110);
		table.getColumnModel().getColumn(1).setPreferredWidth(50);
		table.getColumnModel().getColumn(4).setPreferredWidth(350);
		// Colours each row by message kind unless the row is selected, so the selection highlight
		// takes priority.
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setVerticalAlignment(TOP);
				Message m = getMessage(row);
				if (m == null)
					return this;
				// One tooltip per column, in the same order as columns: the time column shows the
				// raw timestamp in microseconds, and the direction column has none.
				String[] tips = new String[] { "" + m.getTimestamp() + " µs", null, m.getDescDevice(), m.getDescCommand(), m.getDescOptions(), m.getError() };
				setToolTipText(tips[column]);
				if (!isSelected) {
					Color[] colors = getColors(m);
					setForeground(colors[0]);
					setBackground(colors[1]);
				}
				return this;
			}
		});
		frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(2, 5, 2, 5));
		panel.setLayout(new BorderLayout(5, 0));
		frame.getContentPane().add(panel, BorderLayout.SOUTH);
		bottomLabel = new JLabel("Disconnected");
		panel.add(bottomLabel, BorderLayout.CENTER);
		JPanel panel_1 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		panel.add(panel_1, BorderLayout.EAST);
		btnNewButton = new JButton("Connect");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One button with three roles: it closes an open USB session; without USB, a
				// button labelled Disconnect drops the remote sniffer connection; otherwise it
				// starts a USB connection.
				if (USBManagerHighLevel.isConnected()) {
					USBManagerHighLevel.exit(false, null);
				} else if (btnNewButton.getText().equals("Disconnect")) {
					RemoteSnifferDialog.disconnectCurrent();
				} else {
					connect();
				}
			}
		});
		panel_1.add(btnNewButton);

		setSavingEnabled(true);
		frame.setVisible(true);
	}

	/**
	 * The same chooser is reused, so the last folder is kept between dialogs. Returns null when
	 * the user cancels or the dialog fails.
	 */
	static File chooseFile(boolean save, String title) {
		fileChooser.setDialogTitle(title);
		int result = save ? fileChooser.showSaveDialog(frame) : fileChooser.showOpenDialog(frame);
		return result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
	}

	/**
	 * Reading happens on a Loader thread so large files do not freeze the window. A false result
	 * from the reader, or any exception, ends in an error dialog.
	 */
	static void load(int kind) {
		File file = chooseFile(false, new String[] { "Open capture", "Import device log", "Import analyser capture" }[kind]);
		if (file == null)
			return;
		new Thread("Loader") {
			public void run() {
				try {
					boolean loaded = kind == 0 ? DataStorage.load(file) : kind == 1 ? DeviceLogStorage.load(file) : AnlStorage.load(file);
					if (!loaded)
						JOptionPane.showMessageDialog(frame, "This capture was saved in another data version and can't be opened.", "Open",
								JOptionPane.ERROR_MESSAGE);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, "Can't read " + file.getName() + ": " + e, "Open", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.start();
	}

	static void save(File file) {
		try {
			// With a non-null argument, DataStorage.save is called with no file; with null, the
			// user picks a file and saveAs is used. A cancelled chooser saves nothing.
			if (file != null) {
				// Saves a snapshot copy, so messages still arriving do not change the list while
				// it is written.
				DataStorage.save(getMessages());
			} else if ((file = chooseFile(true, "Save capture")) != null) {
				DataStorage.saveAs(getMessages(), file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Can't save: " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
		}
	}

	// 0 text in textLogFormat, 1 hex lines, 2 CSV; the live log is paused meanwhile
	static synchronized void export(File file, int format) {
		// Every LogStorage setting is stored here and put back after the export, even when writing
		// fails, so an active live log resumes with its own writer and file. Both this method and
		// add are synchronized on Main, so add waits and no live message is written into the
		// export.
		boolean log = LogStorage.log;
		LogStorage.log = false;
		PrintWriter pw = LogStorage.pw;
		File logFile = LogStorage.file;
		boolean hex = LogStorage.hex;
		try {
			// Text goes through writeToFile. Hex and CSV reuse the writers of the live log by
			// pointing LogStorage.pw at a new PrintWriter on the export file.
			if (format == 0) {
				LogStorage.writeToFile(getMessages(), file, false);
			} else {
				LogStorage.pw = new PrintWriter(file);
				// The CSV header is written once, before the rows; any format other than 0 and 2
				// produces hex lines.
				if (format == 2)
					LogStorage.writeCsvHeader();
				for (Message m : getMessages()) {
					if (format == 2)
						LogStorage.writeCsv(m);
					else
						LogStorage.writeHex(m);
				}
			}
			LogStorage.pw.close();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Can't export: " + e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
		}
		LogStorage.pw = pw;
		LogStorage.file = logFile;
		LogStorage.hex = hex;
		LogStorage.log = log;
	}

	static void connect() {
		// The button stays disabled until one of the two callbacks runs. The first callback
		// handles success and enables Disconnect and the relay items.
		btnNewButton.setEnabled(false);
		bottomLabel.setText("Connecting...");
		USBManagerHighLevel.connect(new Runnable() {
			public void run() {
				btnNewButton.setText("Disconnect");
				btnNewButton.setEnabled(true);
				mntmRelayOn.setEnabled(true);
				mntmRelayOff.setEnabled(true);
			}
		}, new USBManagerHighLevel.ConnectionCallback() {
			public void run(int code) {
				// If the session still counts as connected, it is closed synchronously before the
				// controls are reset.
				if (USBManagerHighLevel.isConnected())
					USBManagerHighLevel.exitSync(true, null);
				btnNewButton.setText("Connect");
				btnNewButton.setEnabled(true);
				bottomLabel.setText("Disconnected");
				// Indexed by the error code: codes 0 and 4 show no dialog, codes 1 to 3 show the
				// matching text.
				String[] errorTexts = new String[] { null, "No MDB-USB interface found, make sure it is plugged in.",
						"The MDB-USB interface can't be opened, it may be used by another program.", "The MDB-USB interface does not respond.", null };
				if (errorTexts[code] != null)
					JOptionPane.showMessageDialog(frame, errorTexts[code], "MDB Interface connection", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Runs on the Auto license worker thread and posts the device UID as JSON. On HTTP 200 it
	 * upper-cases the returned key and adds it. Any other status, or any exception (including a
	 * reply without a license field), ends in a message dialog.
	 */
	static void requestLicense() {
		try {
			JSONObject body = new JSONObject();
			body.put("uid", USBManagerHighLevel.getUid());
			HttpsURLConnection con = post("https://device-relay.example/api/GetLicense", body);
			int responseCode = con.getResponseCode();
			Logger.log(4, "Auto license", "Response Code : " + responseCode);
			if (responseCode == 200) {
				String key = readJson(con).getString("license").toUpperCase();
				// addLicense changes menus and the connect button, so it is queued to the event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						addLicense(key);
					}
				});
				JOptionPane.showMessageDialog(frame, "License " + key + " was added.", "Auto license", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(frame, "No license is available for this device (server answered " + responseCode + ").", "Auto license",
						JOptionPane.WARNING_MESSAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Can't reach server!", "Auto license", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Tests run in priority order: ACK (split by direction), then NAK and RET (which share the
	 * error colours), then RESET, then plain IN or OUT. The result is {foreground, background}.
	 */
	static Color[] getColors(Message m) {
		if (m.getCommand() == CommandManager.ACK) {
			if (m.getDirection() == Message.DIR_IN)
				return new Color[] { colorAckIn, bgAckIn };
			return new Color[] { colorAckOut, bgAckOut };
		}
		if (m.getCommand() == CommandManager.NAK || m.getCommand() == CommandManager.RET)
			return new Color[] { colorNak, bgNak };
		if (m.getCommand() == CommandManager.RESET)
			return new Color[] { colorReset, bgReset };
		if (m.getDirection() == Message.DIR_IN)
			return new Color[] { colorIn, bgIn };
		return new Color[] { colorOut, bgOut };
	}

	/**
	 * Returns null for a row at or past the end of the list; this happens while the table still
	 * shows more rows than the list holds, for example after clear and before the refresh runs.
	 */
	static Message getMessage(int row) {
		synchronized (messages) {
			return row < messages.size() ? messages.get(row) : null;
		}
	}

	/**
	 * The copy is made under the lock, so callers can iterate over it while capture keeps adding
	 * messages.
	 */
	public static List<Message> getMessages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}

	/**
	 * createMessage returns null for an unknown type or for a NORM frame without data, and add
	 * ignores null.
	 */
	public static void parse(long timestamp, byte direction, byte type, byte[] data) {
		add(createMessage(timestamp, direction, type, data));
	}

	/**
	 * The state byte is stored only when a message was created.
	 */
	public static void parse(long timestamp, byte direction, byte type, byte[] data, byte state) {
		Message m = createMessage(timestamp, direction, type, data);
		if (m != null)
			m.setStateByte(state);
		add(m);
	}

	/**
	 * Outgoing NORM frames are master requests: they are parsed and remembered as context. All
	 * other types except RESET are read against that context, so frames must arrive in capture
	 * order. A reply that comes before any master frame gets null context.
	 */
	static Message createMessage(long timestamp, byte direction, byte type, byte[] data) {
		switch (type) {
		case Message.ACK:
			return Message.getAckMessage(direction, timestamp, lastMasterCmd, lastDevice);
		case Message.RET:
			return Message.getRetMessage(direction, timestamp, lastMasterCmd, lastDevice);
		case Message.NAK:
			return Message.getNakMessage(direction, timestamp, lastMasterCmd, lastDevice);
		case Message.RESET:
			return Message.getResetMessage(direction, timestamp);
		case Message.NORM:
			if (data == null)
				return null;
			if (direction == Message.DIR_OUT) {
				Message m = new Message(timestamp, ByteBuffer.wrap(data));
				lastDevice = m.getDevice();
				lastMasterCmd = m.getMasterCmd();
				lastSubCommand = m.getSubCommand();
				return m;
			}
			return new Message(lastDevice, lastMasterCmd, lastSubCommand, timestamp, ByteBuffer.wrap(data));
		}
		// An unknown type gives null.
		return null;
	}

	/**
	 * Being synchronized on Main keeps this from running during export, which swaps LogStorage.pw.
	 * The list has its own lock, so readers wait only for the insert itself. The table learns of
	 * the new row only through updateTable.
	 */
	static synchronized void add(Message m) {
		if (m == null)
			return;
		synchronized (messages) {
			messages.add(m);
		}
		if (LogStorage.log) {
			if (LogStorage.hex)
				LogStorage.writeHex(m);
			else
				LogStorage.write(m);
		}
	}

	/**
	 * Merges refresh requests: the first call queues one event-thread task, and later calls return
	 * at once until that task clears updatePending. A burst of 500 adds, each followed by a call,
	 * therefore causes one refresh. Calls made before the window's model exists are ignored.
	 */
	public static void updateTable() {
		synchronized (messages) {
			if (updatePending || model == null)
				return;
			updatePending = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int size;
				synchronized (messages) {
					updatePending = false;
					size = messages.size();
				}
				int old = shownRows;
				shownRows = size;
				// When the list has grown, an insert event covers only the new rows: with 100 rows
				// shown and 130 stored, rows 100 to 129 are inserted, and heights are recomputed
				// from old − MAX_TRAVERSE (at least 0). When it has shrunk or stayed the same, the
				// whole table and every height are redone.
				if (size > old) {
					model.fireTableRowsInserted(old, size - 1);
					setRowHeights(Math.max(0, old - BareSortedArrayList.MAX_TRAVERSE), size);
				} else {
					model.fireTableDataChanged();
					setRowHeights(0, size);
				}
			}
		});
	}

	/**
	 * Each row is tall enough for the larger number of <br>-separated lines in its options or
	 * error text: lines × (font height + 1) + 2, so 3 lines with a 16-pixel font give 3 × 17 + 2 =
	 * 53. The −1 limit keeps empty trailing parts, so "a<br>" counts as 2 lines. Rows whose height
	 * is already right are left alone.
	 */
	static void setRowHeights(int from, int to) {
		for (int row = from; row < to; row++) {
			Message m = getMessage(row);
			int lines = 1;
			if (m != null && m.getTextOptions() != null)
				lines = m.getTextOptions().split("<br>", -1).length;
			if (m != null && m.getError() != null)
				lines = Math.max(lines, m.getError().split("<br>", -1).length);
			int height = lines * (table.getFontMetrics(table.getFont()).getHeight() + 1) + 2;
			if (table.getRowHeight(row) != height)
				table.setRowHeight(row, height);
		}
	}

	/**
	 * Recomputes the height of every shown row on the event thread; does nothing before the table
	 * exists.
	 */
	public static void resetRowHeights() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (table != null)
					setRowHeights(0, shownRows);
			}
		});
	}

	/**
	 * The context is cleared together with the list, so later replies are not linked to a master
	 * frame from before the clear. The refresh that follows shrinks the table with a full
	 * data-change event.
	 */
	public static void clear() {
		synchronized (messages) {
			messages.clear();
			lastDevice = null;
			lastMasterCmd = null;
			lastSubCommand = null;
		}
		updateTable();
	}

	/**
	 * Enabling also removes the " - NO LICENSE" suffix from the status text. Disabling while the
	 * live log is running stops it and unticks the box; LogStorage.file is kept, so startLogger
	 * can reopen the same file later.
	 */
	public static void setSavingEnabled(boolean b) {
		for (JMenuItem item : savingItems)
			item.setEnabled(b);
		if (b && bottomLabel != null && bottomLabel.getText() != null)
			setBottomLabelText(bottomLabel.getText().replace(" - NO LICENSE", ""));
		if (!b && LogStorage.log) {
			LogStorage.log = false;
			stopLogger();
			chckbxmntmLogToFile.setSelected(false);
		}
	}

	/**
	 * Needs the window to exist already. It blocks reconnecting and enables manual license entry;
	 * the warning is queued to the event thread.
	 */
	public static void disableConnection() {
		btnNewButton.setEnabled(false);
		mntmNewMenuItem.setEnabled(true);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(frame,
						"The session with a device without a license has ended (at the latest after 5 minutes).\nEnter a license for this device to connect again.",
						"No license", JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	public static JFrame getFrame() {
		return frame;
	}

	public static void setBottomLabelText(String text) {
		bottomLabel.setText(text);
	}

	public static void setConnectButtonText(String text) {
		btnNewButton.setText(text);
	}

	public static void setConnectButtonEnabled(boolean b) {
		btnNewButton.setEnabled(b);
	}

	/**
	 * Only closes the writer; LogStorage.log is left for the caller to change, as setSavingEnabled
	 * does.
	 */
	public static void stopLogger() {
		if (LogStorage.pw != null)
			LogStorage.pw.close();
	}

	/**
	 * Reopens the last log file, if there is one, and turns logging on; if no file has been chosen
	 * yet, only the flag is set.
	 */
	public static void startLogger() {
		if (LogStorage.file != null)
			LogStorage.setFile(LogStorage.file);
		LogStorage.log = true;
	}

	/**
	 * The dialog is modal, so setVisible blocks until it closes. The list is filled from
	 * License.licenses when it opens, and Add and Remove then keep both in step.
	 */
	public static void openLicenseDialog() {
		JDialog dialog = new JDialog(frame, "Licenses", true);
		dialog.setBounds(150, 150, 460, 260);
		JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		dialog.setContentPane(contentPanel);
		DefaultListModel<String> listModel = new DefaultListModel<String>();
		for (String license : License.licenses)
			listModel.addElement(license);
		JList<String> list = new JList<String>(listModel);
		contentPanel.add(new JScrollPane(list), BorderLayout.CENTER);

		JPanel panel = new JPanel(new BorderLayout(5, 0));
		contentPanel.add(panel, BorderLayout.SOUTH);
		panel.add(new JLabel("License key:"), BorderLayout.WEST);
		JTextField textField = new JTextField();
		panel.add(textField, BorderLayout.CENTER);
		JPanel panel_1 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		panel.add(panel_1, BorderLayout.EAST);
		JButton btnAdd = new JButton("Add");
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String key = textField.getText().trim();
				// After trimming, a key must be exactly 16 hex digits in either case. It is stored
				// in upper case, so keys that differ only in case count as duplicates.
				if (!key.matches("[0-9a-fA-F]{16}")) {
					JOptionPane.showMessageDialog(dialog, "A license key is 16 hexadecimal digits (0-9, A-F).", "Invalid license",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// addLicense returns false for a key already held, so the list never shows it
				// twice; the field is cleared in both cases.
				if (addLicense(key.toUpperCase()))
					listModel.addElement(key.toUpperCase());
				textField.setText("");
			}
		});
		panel_1.add(btnAdd);
		JButton btnRemove = new JButton("Remove");
		btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String key = list.getSelectedValue();
				if (key == null)
					return;
				License.licenses.remove(key);
				listModel.removeElement(key);
				remoteSnifferDialog.remove(key);
				PreferencesStorage.saveAsync();
			}
		});
		panel_1.add(btnRemove);
		dialog.getRootPane().setDefaultButton(btnAdd);
		dialog.setVisible(true);
	}

	/**
	 * Adds a key only if it is new, and saves it. Then, whether the key was new or not, it checks
	 * the current device again: if the device is flagged unlicensed and License.check accepts its
	 * UID, the license timers are closed (when connected), saving and the connect button are
	 * enabled again and Auto license is disabled. Returns whether the key was new.
	 */
	static boolean addLicense(String key) {
		boolean added = false;
		if (!License.licenses.contains(key)) {
			License.licenses.add(key);
			remoteSnifferDialog.add(key);
			PreferencesStorage.saveAsync();
			added = true;
		}
		if (USBManagerHighLevel.isUnlicensed() && License.check(USBManagerHighLevel.getUid())) {
			if (USBManagerHighLevel.isConnected())
				USBManagerHighLevel.closeLicenseTimers();
			USBManagerHighLevel.setUnlicensed(false);
			setSavingEnabled(true);
			setConnectButtonEnabled(true);
			mntmAutoLicense.setEnabled(false);
		}
		return added;
	}

	/**
	 * Writes the JSON body and returns the connection with the response still unread; the caller's
	 * getResponseCode call gets the reply.
	 */
	static HttpsURLConnection post(String address, JSONObject body) throws Exception {
		HttpsURLConnection con = (HttpsURLConnection) new URL(address).openConnection();
		con.setConnectTimeout(5000);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.writeBytes(body.toString());
		wr.close();
		return con;
	}

	/**
	 * Reads the whole response, joining its lines without line breaks, and parses it; a body that
	 * is not JSON throws.
	 */
	static JSONObject readJson(HttpsURLConnection con) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		StringBuilder response = new StringBuilder();
		String inputLine;
		while ((inputLine = in.readLine()) != null)
			response.append(inputLine);
		in.close();
		return new JSONObject(response.toString());
	}

	/**
	 * A GET request with 5 s connect and read timeouts. It returns the parsed body on HTTP 200;
	 * for any other status it logs the code and returns null. Exceptions are printed and also give
	 * null, which main turns into version 0.
	 */
	public static JSONObject fetchFirmwareVersion() {
		try {
			HttpsURLConnection con = (HttpsURLConnection) new URL("https://device-relay.example/api/LatestFirmware").openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			if (con.getResponseCode() == 200)
				return readJson(con);
			Logger.log(3, "Main", "LatestFirmware answered " + con.getResponseCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
