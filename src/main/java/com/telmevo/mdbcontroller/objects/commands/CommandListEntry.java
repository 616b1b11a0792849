/*
 * Shows one saved command as a Swing panel: labels for its device and command, a scheduler with a
 * repeat delay and an Active box, Run and Edit buttons, and an edit panel that can be shown or
 * hidden. The edit panel keeps three views of the same Message in step: a raw hex text field, a
 * chain of combo boxes (peripheral, command, subcommand, subsubcommand, each possibly followed by
 * a length chooser), and one input widget per option built by addOptionToContent. Widget edits go
 * through valueChange, which stores the value in the message's option map, serializes and writes
 * the hex back through setCurrentHex; hex edits parse a new Message and push its choices and
 * values into the combos and widgets, ending in updateValues. The flags documentChange and
 * systemValueChange stop these two directions from feeding back into each other. Edits are saved
 * with PreferencesStorage.saveAsync, and scheduling, sending and removal go through static
 * CommandListDialog calls.
 */
package com.telmevo.mdbcontroller.objects.commands;

import com.telmevo.mdbcontroller.USBManagerHighLevel;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.Time;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo.Option;
import com.telmevo.mdbcontroller.objects.datatypes.HexByte;
import com.telmevo.mdbcontroller.objects.datatypes.HexShort;
import com.telmevo.mdbcontroller.objects.datatypes.SmallByte;
import com.telmevo.mdbcontroller.objects.datatypes.custom.Binary;
import com.telmevo.mdbcontroller.objects.datatypes.custom.OptionType;
import com.telmevo.mdbcontroller.objects.datatypes.custom.SetBitBinaryList;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigLong;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigShort;
import com.telmevo.mdbcontroller.objects.datatypes.text.String10;
import com.telmevo.mdbcontroller.objects.datatypes.text.String20;
import com.telmevo.mdbcontroller.objects.datatypes.text.String6;
import com.telmevo.mdbcontroller.objects.datatypes.text.TwoChar;
import com.telmevo.mdbcontroller.objects.devices.DeviceInfo;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;
import com.telmevo.mdbcontroller.objects.devices.Header;
import com.telmevo.mdbcontroller.objects.documents.LengthRestrictedASCIIDocument;
import com.telmevo.mdbcontroller.objects.documents.LengthRestrictedHexDocument;
import com.telmevo.mdbcontroller.objects.jcomponents.JHexSpinner;
import com.telmevo.mdbcontroller.storage.PreferencesStorage;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;

/**
 * Raw JComboBox and DefaultComboBoxModel types are used for the peripheral and command combos and
 * for the String[] option boxes.
 */
@SuppressWarnings("rawtypes")
public class CommandListEntry extends JPanel {

	/**
	 * Built in the constructor but only placed in the layout while the Edit button is toggled on;
	 * gbc_editPanel keeps its constraints so it can be added again after each removal.
	 */
	JPanel editPanel;
	GridBagConstraints gbc_editPanel;
	/**
	 * Holds the rows below the peripheral and command combos: subcommand and length choosers plus
	 * the option panels; it is emptied whenever the peripheral or command changes.
	 */
	JPanel content;
	JLabel lblDevice;
	JLabel lblCommand;
	/**
	 * The command being edited; its Message is replaced outright on hex edits and on length or
	 * plain-command choices, so code must call cmd.getMsg() again rather than keep an old message.
	 */
	Command cmd;
	private JTextField textField;
	private JComboBox peripheralCombo;
	private JComboBox commandCombo;

	/**
	 * Toggled only by the Edit button and decides whether that button adds or removes editPanel.
	 */
	boolean isEditPaneShown = false;

	/**
	 * Row under the subcommand row holding either the subcommand's length chooser or the
	 * subsubcommand chooser; removed when a new subcommand or command length is picked.
	 */
	JPanel subSubCmdsPanel;
	/**
	 * Length-chooser row of a variable-length subsubcommand; removed when the subcommand or
	 * subsubcommand changes.
	 */
	JPanel subSubLengthPanel;
	/**
	 * Most recently built chooser at each level; the hex-field listener sets their selection, so
	 * each must already have been built by the combo listener that runs just before it.
	 */
	JComboBox<Object> variableCommand;
	JComboBox<Object> subCommand;
	JComboBox<Object> variableSubCommand;
	JComboBox<Object> subSubCommand;
	JComboBox<Object> variableSubSubCommand;

	/**
	 * Scheduled job created from the message's raw data and repeat delay at the moment Active is
	 * checked; passed to unschedule when Active is cleared or the entry is deleted.
	 */
	CommandListDialog.ScheduledCommand sCmd;
	/**
	 * True while the hex-field listener is pushing a parsed message into the combos; the combo
	 * listeners then only rebuild widgets and skip resetting and re-serializing the message, which
	 * would otherwise replace the message just parsed.
	 */
	boolean documentChange = false;
	
	/**
	 * The command must not be null, since its name is read for the border title before anything
	 * else.
	 */
	public CommandListEntry(Command cmd) {
		this.cmd = cmd;
		setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), cmd.getName(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Two columns: the left is 150 pixels wide and fixed, the right takes all spare width;
		// rows 0 to 2 keep their size while row 3, where editPanel goes, takes the spare height.
		gridBagLayout.columnWidths = new int[]{150, 0};
		gridBagLayout.rowHeights = new int[]{15, 15, 20, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		setLayout(gridBagLayout);

		lblDevice = new JLabel("-",SwingConstants.LEADING);
		GridBagConstraints gbc_lblDevice = new GridBagConstraints();
		gbc_lblDevice.insets = new Insets(0, 5, 5, 5);
		gbc_lblDevice.gridx = 0;
		gbc_lblDevice.gridy = 0;
		add(lblDevice, gbc_lblDevice);
		// The device label stays "-" until the message names a device; the peripheral combo
		// listener updates it later.
		if (cmd.getMsg() != null && cmd.getMsg().getDevice() != null) {
			lblDevice.setText(cmd.getMsg().getDevice().toString());
		}

		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Scheduler", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 5, 5, 5);
		// The Scheduler box spans the three top rows of column 1, beside the device label, command
		// label and button row.
		gbc_panel.gridheight = 3;
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 0;
		add(panel, gbc_panel);
		
		JLabel lblRunEvery = new JLabel("Run every:");
		panel.add(lblRunEvery);
		
		// Delay in milliseconds, 100 to 20000 in steps of 10 and 1000 by default; the stored delay
		// of the command then replaces the default.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(1000, 100, 20000, 10));
		if (cmd != null) {
			spinner.setValue(cmd.getSchedRepDelay());
		}
	     // Committing on every valid edit makes the change listener fire while typing, not only
	     // when focus leaves or Enter is pressed.
	     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
	     field.setColumns(5);
	     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
	     formatter.setCommitsOnValidEdit(true);
		// Each change is written to the command and saved; a job that is already scheduled keeps
		// the delay number it was built with until Active is checked again.
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int i = ((Number) spinner.getValue()).intValue();
				cmd.setSchedRepDelay(i);
				PreferencesStorage.saveAsync();
			}
		});
		panel.add(spinner);
				
				JLabel lblMs = new JLabel("ms");
				panel.add(lblMs);
		
		JCheckBox chckbxActive = new JCheckBox("Active");
		// Checking Active needs a live connection and a message with raw data; if either is
		// missing, the box clears itself and nothing is scheduled.
		chckbxActive.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (chckbxActive.isSelected()) {
					if (!USBManagerHighLevel.isConnected()) {
						chckbxActive.setSelected(false);
						return;
					}
					if (cmd.getMsg() != null && cmd.getMsg().getRawData() != null) {
						sCmd = new CommandListDialog.ScheduledCommand(0L, cmd.getSchedRepDelay(), cmd.getMsg().getRawData(), null, false);
						CommandListDialog.schedule(sCmd);
					} else {
						chckbxActive.setSelected(false);
					}
				} else {
					// Clearing Active unschedules the job from the last check; if Active was never
					// checked, sCmd is null and nothing happens.
					if (sCmd != null) {
						CommandListDialog.unschedule(sCmd);						
					}
				}
			}
		});
		panel.add(chckbxActive);
				
		// Same pattern as the device label: "-" until the message names a command, later updated
		// by the command combo listener.
		lblCommand = new JLabel("-",SwingConstants.LEADING);
		GridBagConstraints gbc_lblCommand = new GridBagConstraints();
		gbc_lblCommand.insets = new Insets(0, 5, 5, 5);
		gbc_lblCommand.gridx = 0;
		gbc_lblCommand.gridy = 1;
		add(lblCommand, gbc_lblCommand);
		if (cmd.getMsg() != null && cmd.getMsg().getCommand() != null) {
			lblCommand.setText(cmd.getMsg().getCommand().toString());
		}

		JPanel panel_1 = new JPanel();
		// The button row in column 0, row 2 uses a FlowLayout with no vertical gap so it fits the
		// 20-pixel row height.
		FlowLayout flowLayout = (FlowLayout) panel_1.getLayout();
		flowLayout.setVgap(0);
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 0, 5);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 2;
		add(panel_1, gbc_panel_1);

		JButton btnNewButton = new JButton("Edit");
		
		panel_1.add(btnNewButton);
		// Edit adds editPanel at row 3 with the stored constraints, Hide removes it again; refresh
		// is needed for the layout and the enclosing dialog to pick up the change.
		btnNewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isEditPaneShown) {
					remove(editPanel);
					btnNewButton.setText("Edit");
				} else {
					add(editPanel,gbc_editPanel);
					btnNewButton.setText("Hide");
				}
				isEditPaneShown = !isEditPaneShown;
				refresh();
			}
		});
		
		JButton btnNewButton_1 = new JButton("Run");
		// Run does nothing while disconnected; otherwise run sends the current raw data once.
		btnNewButton_1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!USBManagerHighLevel.isConnected()) {
					return;
				}
				run();
			}
		});
		panel_1.add(btnNewButton_1);

		// Built now and added later by the Edit button; its children are stacked top to bottom:
		// hex row, combo row, content, Delete row.
		editPanel = new JPanel();
		editPanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Edit", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		gbc_editPanel = new GridBagConstraints();
		// Spans the full width under the labels and the scheduler box.
		gbc_editPanel.gridwidth = 3;
		gbc_editPanel.insets = new Insets(5, 5, 5, 5);
		gbc_editPanel.fill = GridBagConstraints.BOTH;
		gbc_editPanel.gridx = 0;
		gbc_editPanel.gridy = 3;

		editPanel.setLayout(new BoxLayout(editPanel,BoxLayout.Y_AXIS));

		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new EmptyBorder(5,5,5,5));
		editPanel.add(panel_2);
		panel_2.setLayout(new BoxLayout(panel_2,BoxLayout.X_AXIS));

		JLabel lblRawHex = new JLabel("Raw HEX:");
		panel_2.add(lblRawHex);

		textField = new JTextField();
		panel_2.add(textField);
		textField.setColumns(10);
		// The document is replaced before the listener is attached, because a listener added
		// earlier would sit on the old, discarded document.
		textField.setDocument(new LengthRestrictedHexDocument(70));
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Runs only for user typing; systemValueChange is set for programmatic writes.
				// Text that converts to no bytes leaves the message as it is. If building the
				// Message throws, the old message is kept and the combos are synced to it.
				// JComboBox fires its action listeners on every setSelectedItem, so the order
				// matters: the peripheral listener fills the command list, the command listener
				// builds the subcommand or length chooser, and so on down, each choice needing the
				// combo built by the one before it. updateValues runs last, once all option
				// widgets exist.
				if (!systemValueChange) {
					byte[] data = Utils.hexStringToByteArray(textField.getText());
					if (data.length == 0) {
						return;
					}
					try {
						cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));						
					} catch (Exception e1) {
						
					}
					// Set only after the new message is in place, so every combo listener fired
					// below sees documentChange and leaves the parsed message alone.
					documentChange = true;
					if (cmd.getMsg().getDevice() != null) {
						peripheralCombo.setSelectedItem(cmd.getMsg().getDevice());	
					}
					if (cmd.getMsg().getCommand() != null) {
						commandCombo.setSelectedItem(cmd.getMsg().getCommand());	
					}
					if (cmd.getMsg().getCommand() instanceof VariableCommandInfo) {
						// For a variable-length command the length chooser is keyed by Byte, so
						// the message length is cast to byte before the lookup.
						variableCommand.setSelectedItem((byte)cmd.getMsg().getLength());
					}
					if (cmd.getMsg().getSubCommand() != null) {
						subCommand.setSelectedItem(cmd.getMsg().getSubCommand());	
					}
					if (cmd.getMsg().getSubCommand() instanceof VariableCommandInfo) {
						variableSubCommand.setSelectedItem((byte)cmd.getMsg().getLength());
					}
					if (cmd.getMsg().getSubSubCommand() != null) {
						subSubCommand.setSelectedItem(cmd.getMsg().getSubSubCommand());	
					}
					if (cmd.getMsg().getSubSubCommand() instanceof VariableCommandInfo) {
						variableSubSubCommand.setSelectedItem((byte)cmd.getMsg().getLength());
					}
					updateValues();
					// Cleared again so later user choices in the combos rebuild and serialize the
					// message as normal.
					documentChange = false;
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				// Same sync as insertUpdate: deleting characters re-parses the shorter text and
				// realigns the combos and widgets.
				if (!systemValueChange) {
					byte[] data = Utils.hexStringToByteArray(textField.getText());
					if (data.length == 0) {
						return;
					}
					try {
						cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));						
					} catch (Exception e1) {
						
					}
					documentChange = true;
					if (cmd.getMsg().getDevice() != null) {
						peripheralCombo.setSelectedItem(cmd.getMsg().getDevice());	
					}
					if (cmd.getMsg().getCommand() != null) {
						commandCombo.setSelectedItem(cmd.getMsg().getCommand());	
					}
					if (cmd.getMsg().getCommand() instanceof VariableCommandInfo) {
						variableCommand.setSelectedItem((byte)cmd.getMsg().getLength());
					}
					if (cmd.getMsg().getSubCommand() != null) {
						subCommand.setSelectedItem(cmd.getMsg().getSubCommand());	
					}
					if (cmd.getMsg().getSubCommand() instanceof VariableCommandInfo) {
						variableSubCommand.setSelectedItem((byte)cmd.getMsg().getLength());
					}
					if (cmd.getMsg().getSubSubCommand() != null) {
						subSubCommand.setSelectedItem(cmd.getMsg().getSubSubCommand());	
					}
					if (cmd.getMsg().getSubSubCommand() instanceof VariableCommandInfo) {
						variableSubSubCommand.setSelectedItem((byte)cmd.getMsg().getLength());
					}
					updateValues();
					documentChange = false;
				}
			}

			// Plain-text documents do not raise attribute changes worth handling, so this is left
			// empty.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}

		});

		JPanel panel_3 = new JPanel();
		panel_3.setBorder(new EmptyBorder(5,5,5,5));
		editPanel.add(panel_3);
		panel_3.setLayout(new BoxLayout(panel_3,BoxLayout.X_AXIS));

		JLabel lblPeripheral = new JLabel("Peripheral:");
		panel_3.add(lblPeripheral);

		// Devices are shown in their natural sort order from the shared DeviceManager map.
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>(DeviceManager.devices.values());
		Collections.sort(devices);
		peripheralCombo = new JComboBox(devices.toArray());
		// Cleared before the listener is attached, so building the entry fires no peripheral
		// change.
		peripheralCombo.setSelectedItem(null);
		// A user-picked device wipes the command, subcommand, subsubcommand and all option values,
		// then empties the hex field with systemValueChange set so the hex listener does not
		// re-parse the empty text. Under documentChange the message keeps what the hex field
		// parsed. In both cases the command list is refilled.
		peripheralCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DeviceInfo info = (DeviceInfo) peripheralCombo.getSelectedItem();
				if (info == null) {
					return;
				}
				if (!documentChange) {					
					cmd.getMsg().setCommand(null);
					cmd.getMsg().setSubCommand(null);
					cmd.getMsg().setSubSubCommand(null);
					cmd.getMsg().getOptionsObj().clear();
					cmd.getMsg().setDevice(info);
					systemValueChange = true;
					textField.setText("");
					systemValueChange = false;
				}
				lblDevice.setText(info.toString());
				List<CommandInfo> commands = new ArrayList<CommandInfo>(info.getCommands().values());
				Collections.sort(commands);
				commandCombo.setModel(new DefaultComboBoxModel(commands.toArray()));
				// Selecting the first command fires the command listener; the device must offer at
				// least one command, since get(0) on an empty list throws.
				commandCombo.setSelectedItem(commands.get(0));
				content.removeAll();
				refresh();
			}
		});
		panel_3.add(peripheralCombo);

		JLabel lblNewLabel = new JLabel("Command:");
		lblNewLabel.setBorder(new EmptyBorder(0,5,0,0));
		panel_3.add(lblNewLabel);

		commandCombo = new JComboBox();
		// A user-picked command resets the subcommand levels and options, serializes and shows the
		// new hex. The content area is then rebuilt for one of three cases: a variable-length
		// command gets a length chooser, a command with subcommands gets a subcommand chooser, and
		// any other command gets its option widgets directly.
		commandCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CommandInfo info = (CommandInfo) commandCombo.getSelectedItem();
				if (info == null) {
					return;
				}
				if (!documentChange) {
					cmd.getMsg().setCommand(info);
					cmd.getMsg().setSubCommand(null);
					cmd.getMsg().setSubSubCommand(null);
					cmd.getMsg().getOptionsObj().clear();
					try {
						cmd.getMsg().serialize();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					setCurrentHex();
				}
				lblCommand.setText(info.toString());
				content.removeAll();
				
				// VariableCommandInfo
				if (info instanceof VariableCommandInfo) {
					JPanel panel_4 = new JPanel();
					content.add(panel_4);
					panel_4.setBorder(new EmptyBorder(5,5,5,5));
					panel_4.setLayout(new BoxLayout(panel_4,BoxLayout.X_AXIS));

					JLabel lblNewLabel_1 = new JLabel("Command length:");
					panel_4.add(lblNewLabel_1);
					final VariableCommandInfo vrci = (VariableCommandInfo) info;
					// Lengths offered are the keys of varOptionsRequest in ascending order; each
					// length maps to the options that a message of that length carries.
					List<Byte> lengths = new ArrayList<Byte>(vrci.varOptionsRequest.keySet());
					Collections.sort(lengths);
					final JComboBox<Object> cBox = new JComboBox<>(lengths.toArray());
					cBox.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Picking a length swaps in that length's option widgets. When
							// user-driven, a fresh message of 1 + length bytes is built: the
							// header byte at offset 0 and zeros after it, so length 4 gives 5
							// bytes. updateValues then pushes the parsed values into the new
							// widgets before the hex is rewritten.
							Byte b = (Byte) cBox.getSelectedItem();
							removeAllOptions();
							if (subSubCmdsPanel != null) {
								content.remove(subSubCmdsPanel);
							}
							if (vrci.varOptionsRequest.get(b) != null) {								
								for (Option o : vrci.varOptionsRequest.get(b)) {
									addOptionToContent(o);
								}
							}
							if (!documentChange) {
								byte[] data = new byte[1+b];
								data[0] = new Header(cmd.getMsg().getDevice().getAddress(), cmd.getMsg().getCommand().getCode()).data;
								cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));
								updateValues();
								try {
									cmd.getMsg().serialize();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								setCurrentHex();
							}
							refresh();
						}
					});
					// Selecting the first length fires the listener above right away, so the
					// options for the shortest length appear without a click.
					cBox.setSelectedItem(lengths.get(0));
					panel_4.add(cBox);
					// Kept so the hex-field listener can select the length matching a parsed
					// message.
					variableCommand = cBox;
				// SUBCOMMAND
				} else if (info.getSubcommandsRequest() != null && !info.getSubcommandsRequest().isEmpty()) {// Has Subcommand
					JPanel panel_4 = new JPanel();
					content.add(panel_4);
					panel_4.setBorder(new EmptyBorder(5,5,5,5));
					panel_4.setLayout(new BoxLayout(panel_4,BoxLayout.X_AXIS));

					JLabel lblNewLabel_1 = new JLabel("Subcommand:");
					panel_4.add(lblNewLabel_1);
					List<CommandInfo> subCmds = new ArrayList<CommandInfo>(info.getSubcommandsRequest().values());
					Collections.sort(subCmds);
					
					final JComboBox<Object> cBox = new JComboBox<>(subCmds.toArray());
					cBox.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Any new subcommand clears the option widgets and every deeper row
							// before deciding what to build; a user choice also resets the
							// subsubcommand and options and rewrites the hex.
							removeAllOptions();
							if (subSubCmdsPanel != null) {
								content.remove(subSubCmdsPanel);
							}
							if (subSubLengthPanel != null) {
								content.remove(subSubLengthPanel);
							}
							refresh();
							CommandInfo subInfo = (CommandInfo) cBox.getSelectedItem();
							if (!documentChange) {								
								cmd.getMsg().setSubCommand(subInfo);
								cmd.getMsg().setSubSubCommand(null);
								cmd.getMsg().getOptionsObj().clear();
								try {
									cmd.getMsg().serialize();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								setCurrentHex();
							}
							// Subcommand with variable length
							if (subInfo instanceof VariableCommandInfo) {
								subSubCmdsPanel = new JPanel();
								content.add(subSubCmdsPanel);
								subSubCmdsPanel.setBorder(new EmptyBorder(5,5,5,5));
								subSubCmdsPanel.setLayout(new BoxLayout(subSubCmdsPanel,BoxLayout.X_AXIS));

								JLabel lblNewLabel_1 = new JLabel("Command length:");
								subSubCmdsPanel.add(lblNewLabel_1);
								final VariableCommandInfo vrci = (VariableCommandInfo) subInfo;
								List<Byte> lengths = new ArrayList<Byte>(vrci.varOptionsRequest.keySet());
								Collections.sort(lengths);
								final JComboBox<Object> cBox = new JComboBox<>(lengths.toArray());
								cBox.addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										Byte b = (Byte) cBox.getSelectedItem();
										removeAllOptions();
										if (vrci.varOptionsRequest.get(b) != null) {								
											for (Option o : vrci.varOptionsRequest.get(b)) {
												addOptionToContent(o);
											}
										}
										if (!documentChange) {
											// Message of 2 + length bytes: header, subcommand
											// code, then zeros; length 3 gives 5 bytes.
											byte[] data = new byte[2+b];
											data[0] = new Header(cmd.getMsg().getDevice().getAddress(), cmd.getMsg().getCommand().getCode()).data;
											data[1] = cmd.getMsg().getSubCommand().getCode();
											cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));
											updateValues();
											try {
												cmd.getMsg().serialize();
											} catch (Exception e1) {
												e1.printStackTrace();
											}
											setCurrentHex();
										}
										refresh();
									}
								});
								cBox.setSelectedItem(lengths.get(0));
								subSubCmdsPanel.add(cBox);
								variableSubCommand = cBox;
							} else if (subInfo.getSubcommandsRequest() != null && !subInfo.getSubcommandsRequest().isEmpty()) {// SubSubCommand
								subSubCmdsPanel = new JPanel();
								content.add(subSubCmdsPanel);
								subSubCmdsPanel.setBorder(new EmptyBorder(5,5,5,5));
								subSubCmdsPanel.setLayout(new BoxLayout(subSubCmdsPanel,BoxLayout.X_AXIS));

								JLabel lblNewLabel_1 = new JLabel("SubSubcommand:");
								subSubCmdsPanel.add(lblNewLabel_1);
								List<CommandInfo> subCmds = new ArrayList<CommandInfo>(subInfo.getSubcommandsRequest().values());
								Collections.sort(subCmds);
								final JComboBox<Object> cBox = new JComboBox<>(subCmds.toArray());
								cBox.addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Clears the options and any subsubcommand length row;
										// subSubCmdsPanel stays because this chooser lives in it.
										// A user choice also clears option values before the new
										// subsubcommand is set and serialized.
										removeAllOptions();
										if (subSubLengthPanel != null) {
											content.remove(subSubLengthPanel);
										}
										CommandInfo subInfo = (CommandInfo) cBox.getSelectedItem();
										if (!documentChange) {											
											cmd.getMsg().getOptionsObj().clear();
											cmd.getMsg().setSubSubCommand(subInfo);
											try {
												cmd.getMsg().serialize();
											} catch (Exception e1) {
												e1.printStackTrace();
											}
											setCurrentHex();
										}
										if (subInfo instanceof VariableCommandInfo) {// Variable
											JPanel panel_4 = new JPanel();
											content.add(panel_4);
											subSubLengthPanel = panel_4;
											panel_4.setBorder(new EmptyBorder(5,5,5,5));
											panel_4.setLayout(new BoxLayout(panel_4,BoxLayout.X_AXIS));

											JLabel lblNewLabel_1 = new JLabel("Command length:");
											panel_4.add(lblNewLabel_1);
											VariableCommandInfo vrci = (VariableCommandInfo) subInfo;
											List<Byte> lengths = new ArrayList<Byte>(vrci.varOptionsRequest.keySet());
											Collections.sort(lengths);
											final JComboBox<Object> cBox = new JComboBox<>(lengths.toArray());
											cBox.addActionListener(new ActionListener() {
												@Override
												public void actionPerformed(ActionEvent e) {
													Byte b = (Byte) cBox.getSelectedItem();
													removeAllOptions();
													if (vrci.varOptionsRequest.get(b) != null) {								
														for (Option o : vrci.varOptionsRequest.get(b)) {
															addOptionToContent(o);
														}
													}
													if (!documentChange) {
														// Message of 3 + length bytes: header, subcommand
														// code, subsubcommand code, then zeros; length 2
														// gives 5 bytes.
														byte[] data = new byte[3+b];
														data[0] = new Header(cmd.getMsg().getDevice().getAddress(), cmd.getMsg().getCommand().getCode()).data;
														data[1] = cmd.getMsg().getSubCommand().getCode();
														data[2] = cmd.getMsg().getSubSubCommand().getCode();
														cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));
														updateValues();
														try {
															cmd.getMsg().serialize();
														} catch (Exception e1) {
															e1.printStackTrace();
														}
														setCurrentHex();
													}
													refresh();
												}
											});
											cBox.setSelectedItem(lengths.get(0));
											panel_4.add(cBox);
											variableSubSubCommand = cBox;
										} else if ((subInfo.getSubcommandsRequest() == null || subInfo.getSubcommandsRequest().isEmpty())) {// has no variable options
											if (subInfo.getOptionsRequest() != null) {				
												for (Option o : subInfo.getOptionsRequest()) {
													addOptionToContent(o);
												}
											}
											if (!documentChange) {
												// Fixed 35-byte zero buffer with the header,
												// subcommand and subsubcommand codes in offsets 0 to
												// 2.
												byte[] data = new byte[35];
												data[0] = new Header(cmd.getMsg().getDevice().getAddress(), cmd.getMsg().getCommand().getCode()).data;
												data[1] = cmd.getMsg().getSubCommand().getCode();
												data[2] = cmd.getMsg().getSubSubCommand().getCode();
												cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));
												updateValues();
												try {
													cmd.getMsg().serialize();
												} catch (Exception e1) {
													e1.printStackTrace();
												}
												setCurrentHex();
											}
											refresh();
										}
										refresh();
									}
								});
								// Selecting the first subsubcommand fires its listener at once,
								// filling the rows below.
								cBox.setSelectedItem(subCmds.get(0));
								subSubCmdsPanel.add(cBox);
								subSubCommand = cBox;
							} else {// Has no subSubCmds
								if (subInfo.getOptionsRequest() != null) {				
									for (Option o : subInfo.getOptionsRequest()) {
										addOptionToContent(o);
									}
								}
								if (!documentChange) {
									byte[] data = new byte[35];
									data[0] = new Header(cmd.getMsg().getDevice().getAddress(), cmd.getMsg().getCommand().getCode()).data;
									data[1] = cmd.getMsg().getSubCommand().getCode();
									cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));
									updateValues();
									try {
										cmd.getMsg().serialize();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									setCurrentHex();
								}
								refresh();
							}
							refresh();
						}
					});
					// Selecting the first subcommand fires its listener, which builds the rest of
					// the chain.
					cBox.setSelectedItem(subCmds.get(0));
					panel_4.add(cBox);
					subCommand = cBox;
				} else {// HAS no variable length AND subcommand
					removeAllOptions();
							if (info.getOptionsRequest() != null) {				
								for (Option o : info.getOptionsRequest()) {
									addOptionToContent(o);
								}
							}
							if (!documentChange) {
								byte[] data = new byte[35];
								data[0] = new Header(cmd.getMsg().getDevice().getAddress(), info.getCode()).data;
								cmd.setMsg(new Message(0, ByteBuffer.wrap(data)));
								updateValues();
								try {
									cmd.getMsg().serialize();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								setCurrentHex();
							}
							refresh();
				}
				refresh();
			}
		});
		panel_3.add(commandCombo);
		

		// Added between the combo row and the Delete row, so option rows appear in that position
		// in the stacked edit panel.
		content = new JPanel();
		editPanel.add(content);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
	
		JPanel panel_4 = new JPanel();
		panel_4.setBorder(new EmptyBorder(5,5,5,5));
		panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.X_AXIS));
		
		JButton remove = new JButton("Delete");
		// Delete unschedules any job from the Active box before asking the dialog to drop this
		// command.
		remove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (sCmd != null)
					CommandListDialog.unschedule(sCmd);
				CommandListDialog.remove(cmd);
			}
		});
		panel_4.add(remove);
		
		editPanel.add(panel_4);
		

		// Done last, after content and all combos exist: setText fires insertUpdate with
		// systemValueChange false, which selects the peripheral, command and lower levels from the
		// stored message and fills the option widgets.
		if (cmd.getMsg() != null && cmd.getMsg().getRawData() != null) {
			textField.setText(Utils.byteArrayToStringNoSpace(cmd.getMsg().getRawData()));					
		}
	}
	
	/**
	 * Relayout and repaint this entry, then let the dialog refresh, since showing rows or options
	 * changes the entry's height.
	 */
	void refresh() {
		revalidate();
		repaint();
		CommandListDialog.refresh();
	}

	/**
	 * Sends the current raw bytes once; a message without raw data sends nothing.
	 */
	void run() {
		if (cmd.getMsg() != null && cmd.getMsg().getRawData() != null) {			
			CommandListDialog.sendCmd(cmd.getMsg().getRawData());
		}
	}
	
	/**
	 * Copies each stored option value into its widget; options with no widget are skipped. Setting
	 * a widget fires its own listener, which calls valueChange with the same value and
	 * re-serializes; during hex-field sync documentChange keeps setCurrentHex from rewriting the
	 * text being typed.
	 */
	void updateValues() {
		for (Map.Entry<Option,Object> entry : cmd.getMsg().getOptionsObj().entrySet()) {
			OptionPanel panel = panels.get(entry.getKey());
			if (panel != null) {
				panel.setValue(entry.getValue());
			}
		}
		PreferencesStorage.saveAsync();
	}
	
	/**
	 * True only while setCurrentHex or the peripheral listener write the hex field, so the field's
	 * listener ignores those writes; setText fires both a remove and an insert event, and both are
	 * skipped.
	 */
	boolean systemValueChange = false;
	/**
	 * When documentChange is set the field already holds the user's text, and writing a document
	 * from inside its own listener would make Swing throw IllegalStateException, so the text is
	 * left as it is.
	 */
	void setCurrentHex() {
		systemValueChange = true;
		if (!documentChange) {			
			textField.setText(Utils.byteArrayToStringNoSpace(cmd.getMsg().getRawData()));
		}
		systemValueChange = false;
		PreferencesStorage.saveAsync();
	}	
	
	/**
	 * Stores the value, serializes and rewrites the hex; if serializing throws, the previous value
	 * is put back, or the key removed if there was none, and false is returned. The widget itself
	 * keeps showing the rejected input.
	 */
	@SuppressWarnings("unchecked")
	boolean valueChange(Option o, Object value) {
		Logger.log(3, "CMDListEntry", "Value change: "+value);
		Object prevVal = cmd.getMsg().getOptionsObj().get(o);
		try {
			cmd.getMsg().getOptionsObj().put(o, value);
			cmd.getMsg().serialize();
			setCurrentHex();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (prevVal != null) {
				cmd.getMsg().getOptionsObj().put(o, prevVal);
			} else {
				cmd.getMsg().getOptionsObj().remove(o);
			}
			return false;
		}
	}

	/**
	 * One panel per option currently shown, keyed by Option so updateValues can find the widget
	 * for each stored value.
	 */
	HashMap<Option, OptionPanel> panels = new HashMap<>();
	/**
	 * Editor patterns for the date-time, date-only and time-only spinners built in
	 * addOptionToContent.
	 */
	public static final String dateFormat = "yyyy-MM-dd 'T' HH:mm:ss";
	public static final String simpleDateFormat = "yyyy-MM-dd";
	public static final String timeFormat = "HH:mm";
	/**
	 * Removes only option panels; subcommand and length rows stay in content, so callers remove
	 * those separately.
	 */
	void removeAllOptions() {
		for (OptionPanel panel : panels.values()) {
			content.remove(panel);
		}
		panels.clear();
	}

	/**
	 * Builds one input row for an option and registers it in panels. A Class type picks a
	 * fixed-width number or text widget; an OptionType picks a widget from its input class and
	 * string values. Every widget sends edits through valueChange, and each OptionPanel overrides
	 * setValue so updateValues can fill it. A type matching none of the branches adds nothing.
	 */
	void addOptionToContent(Option o) {

		if (o.type instanceof Class) {
			if (o.type.equals(SmallByte.class)) {
				// Values 0 to 15, sent as a byte.
				JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(0, 0, 15, 1));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						byte i = ((Number)spinner_1.getValue()).byteValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {							
							// Stored bytes are signed, so they are widened unsigned before
							// display; the spinner range keeps SmallByte values within 0 to 15.
							spinner_1.setValue(Byte.toUnsignedInt((byte)obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				panel_4.add(new JLabel("/15"));
				content.add(panel_4);
			}
			if (o.type.equals(Byte.class)) {
				// Values 0 to 255 sent as a signed byte: 200 is stored as -56 and shown again as
				// 200 by Byte.toUnsignedInt.
				JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						byte i = ((Number)spinner_1.getValue()).byteValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							spinner_1.setValue(Byte.toUnsignedInt((byte)obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				panel_4.add(new JLabel("/255"));
				content.add(panel_4);
			}
			if (o.type.equals(HexByte.class)) {
				// Hex-entry spinner for one byte; stored and shown with the same
				// signed-to-unsigned handling as the Byte case.
				JSpinner spinner_1 = new JHexSpinner(Byte.class);	
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						byte i = ((Number)spinner_1.getValue()).byteValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							spinner_1.setValue(Byte.toUnsignedInt((byte)obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				content.add(panel_4);
			}
			if (o.type.equals(Short.class)) {
				// Values 0 to 65535 sent as a signed short: 40000 is stored as -25536 and shown
				// again as 40000 by Short.toUnsignedInt.
				JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						short i = ((Number)spinner_1.getValue()).shortValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							spinner_1.setValue(Short.toUnsignedInt((short)obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				panel_4.add(new JLabel("/65535"));
				content.add(panel_4);
			}
			if (o.type.equals(HexShort.class)) {
				// Hex-entry spinner for a short, with the same unsigned display as the Short case.
				JSpinner spinner_1 = new JHexSpinner(Short.class);	
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						short i = ((Number)spinner_1.getValue()).shortValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							spinner_1.setValue(Short.toUnsignedInt((short)obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				content.add(panel_4);
			}
			// Up to two ASCII characters, wrapped in a TwoChar before storing; setValue reads the
			// wrapped text back.
			if (o.type.equals(TwoChar.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(2));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,new TwoChar(tField.getText()));
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,new TwoChar(tField.getText()));
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText(((TwoChar)obj).value);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("/2"));
				content.add(panel_4);
			}
			if (o.type.equals(Integer.class)) {
				// A Long model is used because the range reaches 4294967295, beyond int. The value
				// is stored as a signed int: 3000000000 becomes -1294967296, and
				// Integer.toUnsignedLong turns it back into 3000000000 for display.
				JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(4294967295L), Long.valueOf(1L)));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						int i = ((Number)spinner_1.getValue()).intValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {							
							spinner_1.setValue(Integer.toUnsignedLong((int)obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				panel_4.add(new JLabel("/4294967295"));
				content.add(panel_4);
			}
			if (o.type.equals(Long.class)) {
				// BigInteger bounds cover the full unsigned 64-bit range. longValue keeps the low
				// 64 bits, so the maximum is stored as -1L, and Long.toUnsignedString turns -1L
				// back into 18446744073709551615 for display.
				BigInteger bigInt = new BigInteger("18446744073709551615");
				JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(BigInteger.ZERO, BigInteger.ZERO, bigInt, BigInteger.ONE));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						long i = ((Number)spinner_1.getValue()).longValue();
						valueChange(o, i);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {							
							spinner_1.setValue(new BigInteger(Long.toUnsignedString((long)obj)));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				panel_4.add(new JLabel("/"+bigInt.toString()));
				content.add(panel_4);
			}
			// BigShort input is stored as the raw text of up to three ASCII characters, not as a
			// number or wrapper.
			if (o.type.equals(BigShort.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(3));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText((String)obj);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("/3"));
				content.add(panel_4);
			}
			// Same as BigShort but up to twelve ASCII characters.
			if (o.type.equals(BigLong.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(12));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText((String)obj);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("/12"));
				content.add(panel_4);
			}
			// Hex text converted to bytes on each edit; setValue writes the bytes back as hex
			// without spaces.
			if (o.type.equals(byte[].class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedHexDocument(68));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,Utils.hexStringToByteArray(tField.getText()));
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,Utils.hexStringToByteArray(tField.getText()));
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText(Utils.byteArrayToStringNoSpace((byte[])obj));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("HEX"));
				content.add(panel_4);
			}
			// Free ASCII text up to 34 characters, stored as a String.
			if (o.type.equals(String.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(34));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText((String)obj);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				content.add(panel_4);
			}
			// Free ASCII text up to six characters, stored as a String.
			if (o.type.equals(String6.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(6));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText((String)obj);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("/6"));
				content.add(panel_4);
			}
			// Free ASCII text up to ten characters, stored as a String.
			if (o.type.equals(String10.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(10));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText((String)obj);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("/10"));
				content.add(panel_4);
			}
			// Free ASCII text up to twenty characters, stored as a String.
			if (o.type.equals(String20.class)) {
				JTextField tField = new JTextField();

				tField.setDocument(new LengthRestrictedASCIIDocument(20));
				tField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						valueChange(o,tField.getText());
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							tField.setText((String)obj);	
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(tField);
				panel_4.add(new JLabel("/20"));
				content.add(panel_4);
			}
			
		} else if (o.type instanceof OptionType) {
			// The input class decides the widget; Binary and SetBitBinaryList are also matched by
			// their own OptionType subclass.
			OptionType ot = (OptionType) o.type;
			Class<?> type = ot.getInputClass();
			if (type.equals(Calendar.class)) {
				// With exactly two string values the option is a date-time plus two flags, stored
				// as Object[3] of Calendar, Boolean, Boolean and labelled by those two strings.
				// Calendar months count from zero, so the bounds run from 1999-12-31 23:59:59 to
				// 2100-01-01 00:00:00, stepping by seconds.
				if (ot.getStringValues().size() == 2) {
					Calendar value = Calendar.getInstance();
					Calendar min = Calendar.getInstance();
					min.set(1999, 11, 31, 23, 59, 59);
					Calendar max = Calendar.getInstance();
					max.set(2100, 0, 1, 0, 0, 0);
					JSpinner spinner_1 = new JSpinner(new SpinnerDateModel(value.getTime(), min.getTime(), max.getTime(), Calendar.SECOND));
					JCheckBox chkBox1 = new JCheckBox(ot.getStringValues().get(0));
					JCheckBox chkBox2 = new JCheckBox(ot.getStringValues().get(1));
					spinner_1.setEditor(new JSpinner.DateEditor(spinner_1, dateFormat));
				     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
				     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
				     formatter.setCommitsOnValidEdit(true);
				     spinner_1.addChangeListener(new ChangeListener() {						
						@Override
						public void stateChanged(ChangeEvent e) {
							// Any of the three controls sends all three values together, so the
							// stored array always holds the current state of the spinner and both
							// boxes.
							Object[] objs = new Object[3];
							Date d = (Date) spinner_1.getValue();							
							Calendar c = Calendar.getInstance();
							c.setTime(d);
							objs[0] = c;
							objs[1] = chkBox1.isSelected();
							objs[2] = chkBox2.isSelected();
							valueChange(o, objs);						
						}
					});
					chkBox1.addActionListener(new ActionListener() {						
						@Override
						public void actionPerformed(ActionEvent e) {
							Object[] objs = new Object[3];
							Date d = (Date) spinner_1.getValue();							
							Calendar c = Calendar.getInstance();
							c.setTime(d);
							objs[0] = c;
							objs[1] = chkBox1.isSelected();
							objs[2] = chkBox2.isSelected();
							valueChange(o, objs);		
						}
					});
					chkBox2.addActionListener(new ActionListener() {						
						@Override
						public void actionPerformed(ActionEvent e) {
							Object[] objs = new Object[3];
							Date d = (Date) spinner_1.getValue();							
							Calendar c = Calendar.getInstance();
							c.setTime(d);
							objs[0] = c;
							objs[1] = chkBox1.isSelected();
							objs[2] = chkBox2.isSelected();
							valueChange(o, objs);		
						}
					});

					OptionPanel panel_4 = new OptionPanel(o) {
						@Override
						public void setValue(Object obj) {
							// A null value leaves the controls unchanged; a non-null one must be
							// the Object[3] layout sent by the listeners.
							Object[] objs = (Object[])obj;
							if (objs != null) {							
								spinner_1.setValue(((Calendar)objs[0]).getTime());
								chkBox1.setSelected((boolean)objs[1]);
								chkBox2.setSelected((boolean)objs[2]);
							}
						}
					};
					panels.put(o, panel_4);
					panel_4.add(spinner_1);
					panel_4.add(chkBox1);
					panel_4.add(chkBox2);
					content.add(panel_4);
				} else {
					// Any other number of string values gives a plain date-time spinner with the
					// same bounds, stored as a single Calendar.
					Calendar value = Calendar.getInstance();
					Calendar min = Calendar.getInstance();
					min.set(1999, 11, 31, 23, 59, 59);
					Calendar max = Calendar.getInstance();
					max.set(2100, 0, 1, 0, 0, 0);
					JSpinner spinner_1 = new JSpinner(new SpinnerDateModel(value.getTime(), min.getTime(), max.getTime(), Calendar.SECOND));
					spinner_1.setEditor(new JSpinner.DateEditor(spinner_1, dateFormat));
				     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
				     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
				     formatter.setCommitsOnValidEdit(true);
				     spinner_1.addChangeListener(new ChangeListener() {						
						@Override
						public void stateChanged(ChangeEvent e) {
							Date d = (Date) spinner_1.getValue();							
							Calendar c = Calendar.getInstance();
							c.setTime(d);
							valueChange(o, c);						
						}
					});

					OptionPanel panel_4 = new OptionPanel(o) {
						@Override
						public void setValue(Object obj) {
							if (obj != null) {							
								spinner_1.setValue(((Calendar)obj).getTime());
							}
						}
					};
					panels.put(o, panel_4);
					panel_4.add(spinner_1);
					content.add(panel_4);
				}
			}
			// Date-only spinner stepping by days and shown as yyyy-MM-dd; the Date object is
			// stored as is, without wrapping in a Calendar.
			if (type.equals(Date.class)) {
				
				Calendar value = Calendar.getInstance();
				Calendar min = Calendar.getInstance();
				min.set(-1, 11, 31, 23, 59, 59);
				Calendar max = Calendar.getInstance();
				max.set(10000, 0, 1, 0, 0, 0);
				JSpinner spinner_1 = new JSpinner(new SpinnerDateModel(value.getTime(), min.getTime(), max.getTime(), Calendar.DAY_OF_MONTH));
				spinner_1.setEditor(new JSpinner.DateEditor(spinner_1, simpleDateFormat));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {						
					@Override
					public void stateChanged(ChangeEvent e) {
						Date d = (Date) spinner_1.getValue();							
						valueChange(o, d);						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {							
							spinner_1.setValue(obj);
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				content.add(panel_4);
			}
			if (type.equals(String.class)) {
				// A non-empty list of string values gives a fixed choice; otherwise free text with
				// no length limit is accepted.
				if (ot.getStringValues() != null && !ot.getStringValues().isEmpty()) {
					JComboBox<Object> comboBox = new JComboBox<>(ot.getStringValues().toArray());
					// Cleared before the listener is added, so no value is stored until the user
					// picks one.
					comboBox.setSelectedItem(null);
					comboBox.addActionListener(new ActionListener() {						
						@Override
						public void actionPerformed(ActionEvent e) {
							valueChange(o, (String)comboBox.getSelectedItem());
						}
					});
					OptionPanel panel_4 = new OptionPanel(o) {
						@Override
						public void setValue(Object obj) {
							if (obj != null) {							
								comboBox.setSelectedItem((String)obj);
							}
						}
					};
					panels.put(o, panel_4);

					panel_4.add(comboBox);

					content.add(panel_4);
				} else {
					JTextField tField = new JTextField();
					tField.setDocument(new LengthRestrictedASCIIDocument(Integer.MAX_VALUE));

					tField.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void insertUpdate(DocumentEvent e) {
							valueChange(o,tField.getText());
						}
						@Override
						public void removeUpdate(DocumentEvent e) {
							valueChange(o,tField.getText());
						}
						@Override
						public void changedUpdate(DocumentEvent e) {
						}
					});
					OptionPanel panel_4 = new OptionPanel(o) {
						@Override
						public void setValue(Object obj) {
							if (obj != null) {
								tField.setText((String)obj);	
							}
						}
					};
					panels.put(o, panel_4);
					
					panel_4.add(tField);
					content.add(panel_4);
				}
			}
			// One checkbox per string value stacked in column 1, one per row, with the name label
			// at column 0, row 0; boolArr holds every flag and the whole array is sent on each
			// click.
			if (ot instanceof Binary) {
				if (type.equals(boolean[].class)) {
					// No labels means no checkboxes, so the option gets no row and no panels
					// entry.
					if (ot.getStringValues() == null || ot.getStringValues().isEmpty()) {
						return;
					}

					boolean[] boolArr = new boolean[ot.getStringValues().size()];
					JCheckBox[] boxes = new JCheckBox[ot.getStringValues().size()];
					OptionPanel panel_4 = new OptionPanel(o,true) {
						@Override
						public void setValue(Object obj) {
							if (obj != null) {
								boolean[] bools = (boolean[])obj;
								for (int i=0;i<bools.length;i++) {
									boolArr[i] = bools[i];
									boxes[i].setSelected(bools[i]);
								}	
							}
						}
					};

					for (int i=0;i<boolArr.length;i++) {
						final int index = i;
						final JCheckBox chkBox = new JCheckBox(ot.getStringValues().get(i));
						GridBagConstraints c = new GridBagConstraints();
						c.gridx = 1;
						c.gridy = i;
						c.anchor = GridBagConstraints.WEST;
						c.fill = GridBagConstraints.HORIZONTAL;
						panel_4.layout.setConstraints(chkBox, c);
						chkBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
						chkBox.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								boolArr[index] = chkBox.isSelected();
								valueChange(o, boolArr);
							}
						});
						boxes[index] = chkBox;
						panel_4.add(chkBox);
					}
					panels.put(o, panel_4);

					content.add(panel_4);
				}
			}
			if (ot instanceof SetBitBinaryList) {
				if (type.equals(boolean[].class)) {
					if (ot.getStringValues() == null || ot.getStringValues().isEmpty()) {
						return;
					}

					boolean[] boolArr = new boolean[ot.getStringValues().size()];
					JCheckBox[] boxes = new JCheckBox[ot.getStringValues().size()];
					OptionPanel panel_4 = new OptionPanel(o,true) {
						@Override
						public void setValue(Object obj) {
							if (obj != null) {
								boolean[] bools = (boolean[])obj;
								for (int i=0;i<bools.length;i++) {
									boolArr[i] = bools[i];
									boxes[i].setSelected(bools[i]);
								}	
							}
						}
					};

					for (int i=0;i<boolArr.length;i++) {
						final int index = i;
						final JCheckBox chkBox = new JCheckBox(ot.getStringValues().get(i));
						GridBagConstraints c = new GridBagConstraints();
						// Four checkboxes per row starting at column 1: index 5 lands at column 2,
						// row 1.
						c.gridx = 1 + i%4;
						c.gridy = Math.floorDiv(i, 4);
						c.anchor = GridBagConstraints.WEST;
						c.fill = GridBagConstraints.HORIZONTAL;
						panel_4.layout.setConstraints(chkBox, c);
						chkBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
						chkBox.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								boolArr[index] = chkBox.isSelected();
								valueChange(o, boolArr);
							}
						});
						boxes[index] = chkBox;
						panel_4.add(chkBox);
					}
					panels.put(o, panel_4);
					
					content.add(panel_4);
				}
			}
			if (type.equals(byte[].class)) {
				// Sixteen byte spinners, each shown as a "n:" label and a spinner, two pairs per
				// row. For index 3 the label goes to column 1 + 6 % 4 = 3, row 6 / 4 = 1, and the
				// spinner to column 1 + 7 % 4 = 4, row 1. The whole 16-byte array is sent on each
				// change.
				byte[] boolArr = new byte[16];
				JSpinner[] boxes = new JSpinner[16];
				OptionPanel panel_4 = new OptionPanel(o,true) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							byte[] bools = (byte[])obj;
							for (int i=0;i<bools.length;i++) {
								boolArr[i] = bools[i];
								boxes[i].setValue(Byte.toUnsignedInt(bools[i]));
							}	
						}
					}
				};

				for (int i=0;i<boolArr.length;i++) {
					final int index = i;
					final JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
				     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
				     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
				     formatter.setCommitsOnValidEdit(true);
				     spinner_1.addChangeListener(new ChangeListener() {						
						@Override
						public void stateChanged(ChangeEvent e) {
							int i = ((Number)spinner_1.getValue()).intValue();
							boolArr[index] = (byte)i;
							valueChange(o, boolArr);						
						}
					});
					GridBagConstraints c = new GridBagConstraints();
					c.gridx = 1 + (i*2)%4;
					c.gridy = Math.floorDiv(i*2, 4);
					c.anchor = GridBagConstraints.WEST;
					c.fill = GridBagConstraints.HORIZONTAL;
					JLabel label = new JLabel(index+":");
					panel_4.layout.setConstraints(label, c);
					c = new GridBagConstraints();
					c.gridx = 1 + (i*2+1)%4;
					c.gridy = Math.floorDiv(i*2+1, 4);
					c.anchor = GridBagConstraints.WEST;
					c.fill = GridBagConstraints.HORIZONTAL;
					panel_4.layout.setConstraints(spinner_1, c);
					spinner_1.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
					boxes[index] = spinner_1;
					panel_4.add(label);
					panel_4.add(spinner_1);
				}
				panels.put(o, panel_4);

				content.add(panel_4);
			}
			if (type.equals(short[].class)) {
				// Same sixteen-slot grid as the byte case, with spinners from 0 to 65535 stored as
				// signed shorts.
				short[] boolArr = new short[16];
				JSpinner[] boxes = new JSpinner[16];
				OptionPanel panel_4 = new OptionPanel(o,true) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							short[] bools = (short[])obj;
							for (int i=0;i<bools.length;i++) {
								boolArr[i] = bools[i];
								boxes[i].setValue(Short.toUnsignedInt(bools[i]));
							}	
						}
					}
				};

				for (int i=0;i<boolArr.length;i++) {
					final int index = i;
					final JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
				     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
				     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
				     formatter.setCommitsOnValidEdit(true);
				     spinner_1.addChangeListener(new ChangeListener() {						
						@Override
						public void stateChanged(ChangeEvent e) {
							int i = ((Number)spinner_1.getValue()).intValue();
							boolArr[index] = (short)i;
							valueChange(o, boolArr);						
						}
					});
					GridBagConstraints c = new GridBagConstraints();
					c.gridx = 1 + (i*2)%4;
					c.gridy = Math.floorDiv(i*2, 4);
					c.anchor = GridBagConstraints.WEST;
					c.fill = GridBagConstraints.HORIZONTAL;
					JLabel label = new JLabel(index+":");
					panel_4.layout.setConstraints(label, c);
					c = new GridBagConstraints();
					c.gridx = 1 + (i*2+1)%4;
					c.gridy = Math.floorDiv(i*2+1, 4);
					c.anchor = GridBagConstraints.WEST;
					c.fill = GridBagConstraints.HORIZONTAL;
					panel_4.layout.setConstraints(spinner_1, c);
					spinner_1.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
					boxes[index] = spinner_1;
					panel_4.add(label);
					panel_4.add(spinner_1);
				}
				panels.put(o, panel_4);

				content.add(panel_4);
			}
			if (type.equals(String[].class)) {
				// Same sixteen-slot grid, each slot a combo of the option's string values; slots
				// not yet picked stay null in the array sent.
				String[] boolArr = new String[16];
				JComboBox[] boxes = new JComboBox[16];
				OptionPanel panel_4 = new OptionPanel(o,true) {
					@Override
					public void setValue(Object obj) {
						if (obj != null) {
							String[] bools = (String[])obj;
							for (int i=0;i<bools.length;i++) {
								boolArr[i] = bools[i];
								boxes[i].setSelectedItem(bools[i]);
							}	
						}
					}
				};

				List<String> values = ot.getStringValues();
				for (int i=0;i<boolArr.length;i++) {
					final int index = i;
					final JComboBox<Object> spinner_1 = new JComboBox<>(values.toArray());
					spinner_1.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							boolArr[index] = (String)spinner_1.getSelectedItem();
							valueChange(o, boolArr);
						}
					});
					GridBagConstraints c = new GridBagConstraints();
					c.gridx = 1 + (i*2)%4;
					c.gridy = Math.floorDiv(i*2, 4);
					c.anchor = GridBagConstraints.WEST;
					c.fill = GridBagConstraints.HORIZONTAL;
					JLabel label = new JLabel(index+":");
					panel_4.layout.setConstraints(label, c);
					c = new GridBagConstraints();
					c.gridx = 1 + (i*2+1)%4;
					c.gridy = Math.floorDiv(i*2+1, 4);
					c.anchor = GridBagConstraints.WEST;
					c.fill = GridBagConstraints.HORIZONTAL;
					panel_4.layout.setConstraints(spinner_1, c);
					spinner_1.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
					boxes[index] = spinner_1;
					panel_4.add(label);
					panel_4.add(spinner_1);
				}
				panels.put(o, panel_4);

				content.add(panel_4);
			}
			// Hour and minute spinner; only hour and minute are read from the Date and stored as
			// bytes in a Time, so the date part has no effect.
			if (type.equals(Time.class)) {
				Calendar value = Calendar.getInstance();
				value.set(5000, 0, 1);
				Calendar min = Calendar.getInstance();
				min.set(0, 0, 1, 0, 1);
				Calendar max = Calendar.getInstance();
				max.set(9999, 0, 1, 23, 59);
				JSpinner spinner_1 = new JSpinner(new SpinnerDateModel(value.getTime(), min.getTime(), max.getTime(), Calendar.MINUTE));
				spinner_1.setEditor(new JSpinner.DateEditor(spinner_1, timeFormat));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {						
					@Override
					public void stateChanged(ChangeEvent e) {
						Date d = (Date) spinner_1.getValue();							
						valueChange(o, new Time((byte)d.getHours(), (byte)d.getMinutes()));						
					}
				});

				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						// Builds today's date with the stored hour and minute and shows that in
						// the spinner.
						Time t = (Time)obj;
						Calendar val = Calendar.getInstance();
						val.set(Calendar.HOUR_OF_DAY, t.getHours());
						val.set(Calendar.MINUTE, t.getMinutes());
						if (obj != null) {							
							spinner_1.setValue(val.getTime());
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(spinner_1);
				content.add(panel_4);
			}
			// Two spinners, 0 to 15 each, labelled by the first two string values, which must
			// exist. Both write into one shared Byte[2] and send it whole; the element not yet
			// edited is still null.
			if (type.equals(Byte[].class)) {
				final Byte[] bytes = new Byte[2];
				final JSpinner spinner_1 = new JSpinner(new SpinnerNumberModel(0, 0, 15, 1));
			     JFormattedTextField field = ((JSpinner.DefaultEditor) spinner_1.getEditor()).getTextField();
			     DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
			     formatter.setCommitsOnValidEdit(true);
			     spinner_1.addChangeListener(new ChangeListener() {						
					@Override
					public void stateChanged(ChangeEvent e) {
						int i = (int) spinner_1.getValue();
						bytes[0] = (byte)i;
						valueChange(o, bytes);
					}
				});
				final JSpinner spinner_2 = new JSpinner(new SpinnerNumberModel(0, 0, 15, 1));
			     JFormattedTextField field2 = ((JSpinner.DefaultEditor) spinner_2.getEditor()).getTextField();
			     DefaultFormatter formatter2 = (DefaultFormatter) field2.getFormatter();
			     formatter2.setCommitsOnValidEdit(true);
			     spinner_2.addChangeListener(new ChangeListener() {						
					@Override
					public void stateChanged(ChangeEvent e) {
						int i = (int) spinner_2.getValue();
						bytes[1] = (byte)i;
						valueChange(o, bytes);						
					}
				});
				OptionPanel panel_4 = new OptionPanel(o) {
					@Override
					public void setValue(Object obj) {
						Byte[] bytess = (Byte[])obj;
						if (bytess != null) {		
							bytes[0] = bytess[0];
							bytes[1] = bytess[1];
							spinner_1.setValue(Byte.toUnsignedInt(bytess[0]));
							spinner_2.setValue(Byte.toUnsignedInt(bytess[1]));
						}
					}
				};
				panels.put(o, panel_4);
				panel_4.add(new JLabel(ot.getStringValues().get(0)+":"));
				panel_4.add(spinner_1);
				panel_4.add(new JLabel(ot.getStringValues().get(1)+":"));
				panel_4.add(spinner_2);
				content.add(panel_4);
			}
		}
	}

	/**
	 * Row for one option: a "name=" label with the option's description as tooltip, followed by
	 * the widgets the caller adds; setValue is overridden per widget type so updateValues can fill
	 * it.
	 */
	public static class OptionPanel extends JPanel {

		Option o;
		public OptionPanel(Option o) {
			this.o = o;
			setBorder(new EmptyBorder(5,5,5,5));
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

			JLabel lblNewLabel_1 = new JLabel(o.name+"=");
			lblNewLabel_1.setToolTipText(o.description);
			add(lblNewLabel_1);
		}

		/**
		 * Set only by the two-argument constructor; callers that place children with
		 * panel_4.layout must use that constructor, with the name label in column 0, row 0.
		 */
		GridBagLayout layout;
		public OptionPanel(Option o, boolean b) {
			this.o = o;
			setBorder(new EmptyBorder(5,5,5,5));
			layout = new GridBagLayout();
			setLayout(layout);

			JLabel lblNewLabel_1 = new JLabel(o.name+"=");
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			layout.setConstraints(lblNewLabel_1, c);
			lblNewLabel_1.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			lblNewLabel_1.setToolTipText(o.description);
			add(lblNewLabel_1);
		}

		/**
		 * Default does nothing, so an option whose panel does not override it ignores stored
		 * values.
		 */
		public void setValue(Object obj) {

		}
	}
	
}
