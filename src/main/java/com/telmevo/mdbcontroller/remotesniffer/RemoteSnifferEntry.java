/*
 * A Swing panel for one remote device: its name in a titled border, its device ID and license key
 * as labels, an online-status label with an icon, and buttons to connect or disconnect and to
 * rename. The static icons stay null, and no images show, until init() has run. Clicking connect
 * checks connectionState and hands this panel to RemoteSnifferDialog's static connect or
 * disconnect. Renaming checks the new name, redraws the border, records the name in
 * RemoteSnifferDialog under the license key, and then saves preferences asynchronously. Each
 * setter stores its value and updates the matching widgets.
 */
package com.telmevo.mdbcontroller.remotesniffer;

import com.telmevo.mdbcontroller.storage.PreferencesStorage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class RemoteSnifferEntry extends JPanel {
    /**
     * Values for state; setState maps each one to a label text and icon and decides whether the
     * connect button is enabled.
     */
    public final static byte OFFLINE = 0;
    public final static byte ONLINE = 1;
    public final static byte ACTIVE = 2;
    public final static byte CHECKING = 3;

    /**
     * Values for connectionState, a field separate from state even though the numbers overlap with
     * OFFLINE and ONLINE.
     */
    public final static byte DISCONNECTED = 0;
    public final static byte CONNECTED = 1;

    /**
     * Shared by every panel and filled only by init(), so panels built earlier keep null icons.
     */
    static ImageIcon active, offline, online, connected, disconnected, edit;
    private JLabel lblOnline;
    private JLabel lblDeviceId;
    private JLabel lblRegistrationId;
    private JButton btnConnect;

    byte state;
    byte connectionState;

    String name;
    String deviceId;
    String licenseKey;
    private JPanel panel_1;
    private JButton btnRename;

    /**
     * Loads each icon from the classpath under /images.
     */
    public static void init() {
        active = new ImageIcon(RemoteSnifferEntry.class.getResource("/images/active.png"));
        offline = new ImageIcon(RemoteSnifferEntry.class.getResource("/images/offline.png"));
        online = new ImageIcon(RemoteSnifferEntry.class.getResource("/images/online.png"));
        connected = new ImageIcon(RemoteSnifferEntry.class.getResource("/images/icons8-connected-24.png"));
        disconnected = new ImageIcon(RemoteSnifferEntry.class.getResource("/images/icons8-disconnected-24.png"));
        edit = new ImageIcon(RemoteSnifferEntry.class.getResource("/images/icons8-pencil-24.png"));
    }


    /**
     * Create the panel.
     */
    public RemoteSnifferEntry(String name, String deviceId, String licenseKey, byte state) {
        // Each label and button is created before the setter that writes to it, because the
        // setters update widgets as well as fields.
        setName(name);
        setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        add(panel, BorderLayout.WEST);
        FlowLayout fl_panel = new FlowLayout(FlowLayout.CENTER, 5, 5);
        fl_panel.setAlignOnBaseline(true);
        panel.setLayout(fl_panel);

        JPanel panel_2 = new JPanel();
        panel_2.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(panel_2, BorderLayout.CENTER);
        panel_2.setLayout(new GridLayout(2, 1, 0, 0));

        lblDeviceId = new JLabel();
        setDeviceId(deviceId);
        panel_2.add(lblDeviceId);

        lblRegistrationId = new JLabel();
        setLicenseKey(licenseKey);
        panel_2.add(lblRegistrationId);

        panel_1 = new JPanel();
        add(panel_1, BorderLayout.EAST);
        panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.X_AXIS));

        btnConnect = new JButton("");
        btnConnect.setBorder(new EmptyBorder(6, 6, 5, 5));
        // Every panel starts disconnected, whatever the device's state, and this sets the button's
        // first icon.
        setConnectionState(DISCONNECTED);
        btnConnect.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnConnect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any value other than CONNECTED, including one never set, takes the connect path.
                if (connectionState == CONNECTED) {
                    disconnect();
                } else {
                    connect();
                }
            }
        });
        panel_1.add(btnConnect);

        btnRename = new JButton("");
        btnRename.setBorder(new EmptyBorder(6, 6, 5, 5));
        btnRename.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Returns null when the dialog is cancelled, which leaves the name unchanged.
                String newName = JOptionPane.showInputDialog(
                        RemoteSnifferEntry.this,
                        "Please enter the new name for the device:",
                        "Change device's name",
                        JOptionPane.QUESTION_MESSAGE);
                if (newName == null) return;
                // Names of up to 32 characters pass, so the empty string is accepted and setName
                // then shows it as " - ".
                if (newName.length() > 32) {
                    JOptionPane.showMessageDialog(RemoteSnifferEntry.this,
                            "Device name cannot be longer than 32 characters!",
                            "Device name change failed!",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                setName(newName);
                // licenseKey here is the constructor argument captured by the listener, not the
                // field that setLicenseKey can change.
                RemoteSnifferDialog.addDeviceName(licenseKey, newName);
                // Runs only after the name has been recorded, so the saved preferences include it.
                PreferencesStorage.saveAsync();
            }
        });
        btnRename.setIcon(edit);
        btnRename.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel_1.add(btnRename);

        lblOnline = new JLabel();
        setState(state);
        panel.add(lblOnline);
    }

    /**
     * setState sets the enabled flag again, so a later setState call overrides this.
     */
    public void disableConnectButton() {
        btnConnect.setEnabled(false);
    }

    public void enableConnectButton() {
        btnConnect.setEnabled(true);
    }

    public void connect() {
        RemoteSnifferDialog.connect(this);
    }

    public void disconnect() {
        RemoteSnifferDialog.disconnect(this);
    }

    public byte getConnectionState() {
        return connectionState;
    }

    /**
     * Values other than CONNECTED and DISCONNECTED are stored but leave the icon as it was.
     */
    public void setConnectionState(byte connState) {
        connectionState = connState;
        if (connState == CONNECTED) {
            btnConnect.setIcon(connected);
        } else if (connState == DISCONNECTED) {
            btnConnect.setIcon(disconnected);
        }
    }

    /**
     * Overrides Component.setName, and every call builds a new border; a null or empty name shows
     * as " - ".
     */
    public void setName(String name) {
        this.name = name;
        this.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)),
                name != null && name.length() != 0 ? name : " - ", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
    }

    /**
     * A null ID is stored as null but shown as " - ".
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        lblDeviceId.setText("Device ID: " + (deviceId == null ? " - " : deviceId));
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        lblRegistrationId.setText("License key: " + (licenseKey == null ? " - " : licenseKey));
    }

    public byte getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * CHECKING reuses the offline icon and disables the button like OFFLINE; an unknown value is
     * stored but changes no widget.
     */
    public void setState(byte state) {
        this.state = state;
        switch (state) {
            case OFFLINE:
                lblOnline.setText("OFFLINE");
                lblOnline.setIcon(offline);
                btnConnect.setEnabled(false);
                break;
            case ONLINE:
                lblOnline.setText("ONLINE");
                lblOnline.setIcon(online);
                btnConnect.setEnabled(true);
                break;
            case ACTIVE:
                lblOnline.setText("ACTIVE");
                lblOnline.setIcon(active);
                btnConnect.setEnabled(true);
                break;
            case CHECKING:
                lblOnline.setText("POLLING...");
                lblOnline.setIcon(offline);
                btnConnect.setEnabled(false);
                break;
        }
    }
}
