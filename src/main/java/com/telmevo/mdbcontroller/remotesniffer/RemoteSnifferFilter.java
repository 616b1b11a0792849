/*
 * A dialog that edits a sniff filter: for each command of the chosen peripheral, the ACK, NAK and
 * Data checkboxes are packed into one byte in a static map keyed by the device address ORed with
 * the command code. Most state is static and shared, including config, currentCommands,
 * selectedDevice, the table and the select-all box, so the table model's listener and refreshTable
 * read whatever was set last. Choosing a peripheral, toggling Select all or pressing Reset all
 * rebuild the table model from config through refreshTable, and editing a cell writes the row back
 * to config. Save turns the whole map into key/value byte pairs and sends them through
 * MQTTManager.setConfig.
 */
package com.telmevo.mdbcontroller.remotesniffer;

import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo;
import com.telmevo.mdbcontroller.objects.devices.DeviceInfo;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class RemoteSnifferFilter extends JDialog {

    /**
     * A single panel, created when the class loads, that every instance of the dialog uses.
     */
    private final static JPanel contentPanel = new JPanel();
    private static JTable table;
    /**
     * Value bits are 0x01 Data, 0x02 NAK and 0x04 ACK, so 0x07 means all three. Entries that would
     * be zero are removed, so a missing key means nothing is selected.
     */
    static HashMap<Byte, Byte> config = new HashMap<>();
    /**
     * Rows of the current table in the same order, so a row index from the table picks its command
     * here.
     */
    static List<CommandInfo> currentCommands;
    /**
     * Address ORed into each command code to build config keys; the constructor starts it at 0x10.
     */
    static byte selectedDevice;

    private static JCheckBox chckbxSelectAll;

    private static JComboBox<Object> comboBox;

    static JLabel lblNewLabel;

    static class CommandListTableModel extends DefaultTableModel {

        public CommandListTableModel(Object[][] objs) {
            super(objs, new String[]{
                    "Command", "ACK", "NAK", "Data"
            });
            // The command label column stays read-only, and the three flag columns can be edited.
            boolean[] editable = new boolean[4];
            editable[1] = true;
            editable[2] = true;
            editable[3] = true;
            columnEditables = editable;
        }

        /**
         * Replaces the static currentCommands as a side effect, which the listener and
         * refreshTable then rely on. Example: device 0x10 with command code 0x03 gives key 0x13,
         * and a stored 0x05 sets Data and ACK to true and NAK to false.
         */
        public static CommandListTableModel newInstance(Collection<CommandInfo> commands) {
            currentCommands = new ArrayList<>(commands);
            Collections.sort(currentCommands);
            Object[][] objs = new Object[currentCommands.size()][4];
            for (int i = 0; i < currentCommands.size(); i++) {
                CommandInfo ci = currentCommands.get(i);
                objs[i][0] = ci.getName() + " (" + Utils.byteToHex(ci.getCode()) + ")";
                byte cmdByte = (byte) (selectedDevice | ci.getCode());
                Byte packedByte = config.get(cmdByte);
                objs[i][1] = false;
                objs[i][2] = false;
                objs[i][3] = false;
                if (packedByte != null) {
                    if ((packedByte & 0x01) == 0x01) {
                        objs[i][3] = true;
                    }
                    if (((packedByte >> 1) & 0x01) == 0x01) {
                        objs[i][2] = true;
                    }
                    if (((packedByte >> 2) & 0x01) == 0x01) {
                        objs[i][1] = true;
                    }
                }
            }
            // The listener is added after the rows are filled, so loading the initial values fires
            // no update.
            CommandListTableModel cltm = new CommandListTableModel(objs);
            cltm.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    // Only the first changed row is read, which covers the single cell a checkbox
                    // edit changes.
                    if (e.getType() == TableModelEvent.UPDATE) {
                        Logger.log(4, "TableModelEvent", "First table row: " + e.getFirstRow());
                        Logger.log(4, "TableModelEvent", "First table row: " + cltm.getValueAt(e.getFirstRow(), 1));
                        Logger.log(4, "TableModelEvent", "First table row: " + cltm.getValueAt(e.getFirstRow(), 2));
                        Logger.log(4, "TableModelEvent", "First table row: " + cltm.getValueAt(e.getFirstRow(), 3));
                        // Valid because newInstance built the rows in the order of
                        // currentCommands.
                        CommandInfo ci = currentCommands.get(e.getFirstRow());
                        boolean dataSelected = (boolean) cltm.getValueAt(e.getFirstRow(), 3);
                        boolean nakSelected = (boolean) cltm.getValueAt(e.getFirstRow(), 2);
                        boolean ackSelected = (boolean) cltm.getValueAt(e.getFirstRow(), 1);
                        // Packs the row again; for example ACK and Data checked give 0x04 | 0x01 =
                        // 0x05.
                        byte result = 0;
                        if (dataSelected) result |= 0x01;
                        if (nakSelected) result |= 0x02;
                        if (ackSelected) result |= 0x04;
                        // Clearing every box drops the key instead of storing zero, so
                        // serializeConfig sends only commands that have a flag set.
                        if (result == 0) {
                            config.remove((byte) (selectedDevice | ci.getCode()));
                        } else {
                            config.put((byte) (selectedDevice | ci.getCode()), result);
                        }
                        // The select-all box is ticked only when every command of this device maps
                        // to 0x07; a device with no commands counts as all selected. setSelected
                        // fires no action event, so its listener does not run again.
                        boolean allSelected = true;
                        for (CommandInfo cInf : currentCommands) {
                            if (config.get((byte) (selectedDevice | cInf.getCode())) == null || config.get((byte) (selectedDevice | cInf.getCode())) != 0x07) {
                                allSelected = false;
                                break;
                            }
                        }
                        if (allSelected) {
                            chckbxSelectAll.setSelected(true);
                        } else {
                            chckbxSelectAll.setSelected(false);
                        }
                    }
                }
            });
            return cltm;
        }

        /**
         * Boolean columns make JTable draw and edit those cells as checkboxes.
         */
        Class[] columnTypes = new Class[]{
                Object.class, Boolean.class, Boolean.class, Boolean.class
        };

        public Class getColumnClass(int columnIndex) {
            return columnTypes[columnIndex];
        }

        boolean[] columnEditables;

        public boolean isCellEditable(int row, int column) {
            return columnEditables[column];
        }
    }

    /**
     * Writes two bytes per entry, key then value, in the HashMap's iteration order. For example
     * {0x13: 0x05} gives [0x13, 0x05], and an empty map gives an empty array.
     */
    static byte[] serializeConfig() {
        byte[] bytes = new byte[config.size() * 2];
        int i = 0;
        for (Map.Entry<Byte, Byte> entry : config.entrySet()) {
            bytes[i] = entry.getKey();
            bytes[i + 1] = entry.getValue();
            i += 2;
        }
        return bytes;
    }

    /**
     * Create the dialog.
     */
    public RemoteSnifferFilter() {
        setBounds(100, 100, 500, 337);
        setTitle("Sniff filter");
        // Hiding rather than disposing keeps the dialog and its static state for the next time it
        // is shown.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(0, 0));
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
            contentPanel.add(buttonPane, BorderLayout.SOUTH);
            buttonPane.setLayout(new BorderLayout(0, 0));
            {
                JCheckBox chckbxAlwaysOnTop = new JCheckBox("Always on top");
                chckbxAlwaysOnTop.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setAlwaysOnTop(chckbxAlwaysOnTop.isSelected());
                    }
                });
                chckbxAlwaysOnTop.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
                buttonPane.add(chckbxAlwaysOnTop, BorderLayout.WEST);
            }
            {
                JPanel panel = new JPanel();
                buttonPane.add(panel, BorderLayout.EAST);
                {
                    lblNewLabel = new JLabel("");
                    panel.add(lblNewLabel);
                }
                {
                    lblNewLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                }
                {
                    JButton btnUnselectAll = new JButton("Reset to Defaults");
                    btnUnselectAll.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Clears the flags for all devices, not only the selected one, then
                            // reads the combo selection again before rebuilding.
                            config.clear();
                            DeviceInfo info = (DeviceInfo) comboBox.getSelectedItem();
                            selectedDevice = info.getAddress();
                            refreshTable();
                        }
                    });
                    panel.add(btnUnselectAll);
                }
                {
                    JButton btnSave = new JButton("Save");
                    btnSave.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The button stays disabled until the callback reports the result,
                            // which stops a second send while one is still pending.
                            lblNewLabel.setText("Saving...");
                            btnSave.setEnabled(false);
                            // Sends the entries for every device at once, not only the one being
                            // viewed.
                            MQTTManager.setConfig(serializeConfig(), new MQTTManager.ConnectionCallback() {
                                @Override
                                public void finished(boolean success) {
                                    if (success) {
                                        lblNewLabel.setText("");
                                    } else {
                                        lblNewLabel.setText("Saving failed!");
                                    }
                                    btnSave.setEnabled(true);
                                }
                            });
                        }
                    });
                    panel.add(btnSave);
                }
            }
        }
        {
            JPanel panel = new JPanel();
            contentPanel.add(panel, BorderLayout.CENTER);
            panel.setLayout(new BorderLayout(0, 0));
            {
                JPanel panel_1 = new JPanel();
                panel.add(panel_1, BorderLayout.NORTH);
                {
                    JLabel lblPeripheral = new JLabel("Peripheral:");
                    panel_1.add(lblPeripheral);
                }
                {
                    List<DeviceInfo> devices = new ArrayList<>(DeviceManager.devices.values());
                    Collections.sort(devices);
                    comboBox = new JComboBox<Object>(devices.toArray()) {
                    };
                    // Set before the listener is attached, so it triggers no refresh; the
                    // constructor sets selectedDevice itself further down.
                    comboBox.setSelectedItem(DeviceManager.devices.get((byte) 0x10));
                    comboBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            DeviceInfo info = (DeviceInfo) comboBox.getSelectedItem();
                            selectedDevice = info.getAddress();
                            refreshTable();
                        }
                    });
                    panel_1.add(comboBox);
                }
                {
                    chckbxSelectAll = new JCheckBox("Select all");
                    chckbxSelectAll.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Writes 0x07 for every command of the current device or removes all
                            // of them, then rebuilds the rows so the checkboxes match.
                            if (chckbxSelectAll.isSelected()) {
                                for (int i = 0; i < currentCommands.size(); i++) {
                                    CommandInfo ci = currentCommands.get(i);
                                    byte cmdByte = (byte) (selectedDevice | ci.getCode());
                                    config.put(cmdByte, (byte) 0x07);
                                }
                            } else {
                                for (int i = 0; i < currentCommands.size(); i++) {
                                    CommandInfo ci = currentCommands.get(i);
                                    byte cmdByte = (byte) (selectedDevice | ci.getCode());
                                    config.remove(cmdByte);
                                }
                            }
                            refreshTable();
                        }
                    });
                    panel_1.add(chckbxSelectAll);
                }
            }
            {
                JScrollPane scrollPane = new JScrollPane();
                panel.add(scrollPane, BorderLayout.CENTER);
                {
                    table = new JTable();
                    // Must come before refreshTable, which looks up the device by this address and
                    // dereferences the result. chckbxSelectAll also has to exist by this point,
                    // since refreshTable sets it.
                    selectedDevice = 0x10;
                    refreshTable();
                    scrollPane.setViewportView(table);
                    {
                        table.setRowSelectionAllowed(false);
                    }
                }
            }
        }
    }

    /**
     * Builds a new model from the selected device's commands, which also replaces currentCommands,
     * and then syncs the select-all box the same way the listener does. setModel rebuilds the
     * table's columns, which is why the widths and resizable flags are applied again after every
     * call.
     */
    void refreshTable() {
        table.setModel(CommandListTableModel.newInstance(DeviceManager.devices.get(selectedDevice).getCommands().values()));

        boolean allSelected = true;
        for (CommandInfo cInf : currentCommands) {
            if (config.get((byte) (selectedDevice | cInf.getCode())) == null || config.get((byte) (selectedDevice | cInf.getCode())) != 0x07) {
                allSelected = false;
                break;
            }
        }
        if (allSelected) {
            chckbxSelectAll.setSelected(true);
        } else {
            chckbxSelectAll.setSelected(false);
        }

        table.getColumnModel().getColumn(0).setResizable(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(164);
        table.getColumnModel().getColumn(1).setResizable(false);
        table.getColumnModel().getColumn(1).setPreferredWidth(40);
        table.getColumnModel().getColumn(2).setResizable(false);
        table.getColumnModel().getColumn(2).setPreferredWidth(40);
        table.getColumnModel().getColumn(3).setResizable(false);
        table.getColumnModel().getColumn(3).setPreferredWidth(40);
    }
}
