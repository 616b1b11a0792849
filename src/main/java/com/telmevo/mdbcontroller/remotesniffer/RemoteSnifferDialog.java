/*
 * Swing dialog listing one RemoteSnifferEntry row for each stored license except the master key,
 * with rows kept in a static map keyed by lowercase license. refresh posts all keys to an HTTPS
 * list endpoint on a background thread and sets each unconnected row's state and device id from
 * the reply. connect and disconnect drive MQTTManager and switch the main window's connect, saving
 * and relay controls. The static fields are shared with the static methods, and lblCantReachServer
 * is only assigned in the constructor, so connect and refresh need a dialog to have been built
 * first.
 */
package com.telmevo.mdbcontroller.remotesniffer;

import com.telmevo.mdbcontroller.License;
import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.logger.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSnifferDialog extends JDialog {

	private final JPanel contentPanel = new JPanel();

	/**
	 * Display names keyed by lowercase license, filled through addDeviceName; only the constructor
	 * reads them for new rows.
	 */
	static HashMap<String, String> deviceNames = new HashMap<String, String>();

	/**
	 * A concurrent map, because the refresh thread iterates it while the UI thread can add or
	 * remove rows.
	 */
	static Map<String, RemoteSnifferEntry> map = new ConcurrentHashMap<>();

	JPanel content;

	/**
	 * Create the dialog.
	 */
	public RemoteSnifferDialog() {
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setTitle("Remote devices");
		setBounds(100, 100, 500, 337);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		// After each layout pass, each row is pinned to its preferred height so that BoxLayout
		// does not stretch rows to fill the viewport, while the large maximum width lets rows grow
		// sideways.
		content = new JPanel() {
			@Override
			public void validate() {
				Logger.log(4, "RemoteSnifferDialog", "Validate");
				super.validate();

				for (Component c : this.getComponents()) {
					if (c instanceof RemoteSnifferEntry) {

						c.setSize(new Dimension(c.getSize().width, c.getPreferredSize().height));

						c.setMaximumSize(new Dimension(1048576, c.getPreferredSize().height));

						c.setMinimumSize(new Dimension(c.getMinimumSize().width, c.getPreferredSize().height));

					}
				}

			}
		};

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		JScrollPane scrollPane = new JScrollPane(content);

		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		contentPanel.add(scrollPane);

		// Licenses are cast to String, and the master key is skipped regardless of case. Each row
		// goes in at index 0, so later licenses appear above earlier ones.
		for (Object licenseObject : License.licenses) {
			String license = (String) licenseObject;
			if (license.equalsIgnoreCase(License.masterKey)) {
				continue;
			}

			Logger.log(4, "RemoteSniffer", "Adding license: " + license.toLowerCase());

			// null when no name was registered for this license.
			String name = deviceNames.get(license.toLowerCase());

			RemoteSnifferEntry rse = new RemoteSnifferEntry(name, null, license.toLowerCase(),
					RemoteSnifferEntry.CHECKING);
			rse.setAlignmentY(Component.CENTER_ALIGNMENT);
			content.add(rse, 0);

			map.put(license.toLowerCase(), rse);

		}

		contentPanel.add(scrollPane);

		content.validate();
		contentPanel.revalidate();
		contentPanel.repaint();

		{
			JPanel buttonPane = new JPanel();
			contentPanel.add(buttonPane, BorderLayout.SOUTH);
			buttonPane.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
			buttonPane.setLayout(new BorderLayout(0, 0));

			{

				JPanel panel = new JPanel();
				buttonPane.add(panel, BorderLayout.EAST);
				JButton okButton = new JButton("Add License/Device");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Main.openLicenseDialog();

					}
				});

				// Assigns the static status label that connect, disconnect and refresh write to.
				lblCantReachServer = new JLabel("");

				panel.add(lblCantReachServer);

				JButton btnRefresh = new JButton("");
				btnRefresh.setBorder(new EmptyBorder(6, 6, 5, 5));
				btnRefresh.setIcon(new ImageIcon(RemoteSnifferDialog.class.getResource("/images/refresh3.png")));

				panel.add(btnRefresh);

				btnRefresh.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						refresh();
					}
				});

				panel.add(okButton);
				// Enter in the dialog triggers the add-license button.
				getRootPane().setDefaultButton(okButton);

			}
			{
				JCheckBox chckbxAlwaysOnTop = new JCheckBox("Always on top");
				chckbxAlwaysOnTop.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setAlwaysOnTop(chckbxAlwaysOnTop.isSelected());
					}
				});
				buttonPane.add(chckbxAlwaysOnTop, BorderLayout.WEST);
			}
		}

	}

	/**
	 * Keys are lowercased so lookups ignore case: "ABC" and "abc" share one entry.
	 */
	public static void addDeviceName(String license, String name) {
		deviceNames.put(license.toLowerCase(), name);
	}

	public static String getNameFor(String license) {
		return deviceNames.get(license.toLowerCase());
	}

	/**
	 * Only ends the current session; it does not hide the dialog.
	 */
	public void close() {
		disconnectCurrent();

	}

	/**
	 * Disables every row's connect button while connecting. On failure all of them are re-enabled;
	 * on success only this row is re-enabled and marked connected.
	 */
	public static void connect(RemoteSnifferEntry ent) {

		for (RemoteSnifferEntry entr : map.values()) {
			entr.disableConnectButton();
		}

		lblCantReachServer.setText("Connecting...");

		MQTTManager.connect(ent.licenseKey, new MQTTManager.ConnectionCallback() {

			@Override
			public void finished(boolean success) {

				if (!success) {

					for (RemoteSnifferEntry entr : map.values()) {
						entr.enableConnectButton();
					}

					lblCantReachServer.setText("Connection failed!");
					return;
				}

				ent.enableConnectButton();
				ent.setConnectionState(RemoteSnifferEntry.CONNECTED);
				ent.setState(RemoteSnifferEntry.ACTIVE);
				lblCantReachServer.setText("");
				Main.setBottomLabelText("Connected ID:" + ent.getDeviceId());
				Main.setConnectButtonEnabled(true);
				Main.setConnectButtonText("Disconnect");
				Main.setSavingEnabled(true);

				Main.mntmRelayOn.setEnabled(true);
				Main.mntmRelayOff.setEnabled(true);
				
				
				// Set last; disconnectCurrent only acts once this is non-null.
				currentlyConnected = ent;
			}

		});

	}

	static RemoteSnifferEntry currentlyConnected;

	public static void disconnectCurrent() {
		if (currentlyConnected != null) {
			disconnect(currentlyConnected);
		}
	}

	/**
	 * Closes the MQTT session first, resets the main controls, clears currentlyConnected, then
	 * refreshes with this license so that its row shows ONLINE rather than ACTIVE, and finally
	 * re-enables every row.
	 */
	public static void disconnect(RemoteSnifferEntry ent) {
		MQTTManager.disconnect();

		Main.setBottomLabelText("Disconnected");
		Main.setConnectButtonEnabled(false);
		Main.setConnectButtonText("Connect");
		ent.setConnectionState(RemoteSnifferEntry.DISCONNECTED);
		Main.mntmRelayOn.setEnabled(false);
		Main.mntmRelayOff.setEnabled(false);
		currentlyConnected = null;
		refresh(ent.getLicenseKey());

		for (RemoteSnifferEntry entr : map.values()) {
			entr.enableConnectButton();
		}

	}

	/**
	 * Set before the refresh thread starts and cleared when it ends, so refresh requests made
	 * meanwhile are ignored.
	 */
	static boolean refreshing = false;
	private static JLabel lblCantReachServer;

	/**
	 * New rows get no display name and trigger an immediate refresh to fetch their state.
	 */
	public void add(String license) {
		Logger.log(4, "RemoteSniffer", "Adding license: " + license.toLowerCase());

		RemoteSnifferEntry rse = new RemoteSnifferEntry(null, null, license.toLowerCase(),
				RemoteSnifferEntry.CHECKING);
		rse.setAlignmentY(Component.CENTER_ALIGNMENT);
		content.add(rse, 0);

		map.put(license.toLowerCase(), rse);

		content.validate();
		contentPanel.revalidate();
		contentPanel.repaint();

		refresh();
	}

	/**
	 * A connected row ends the session before removal. An unknown license only re-lays out the
	 * panel.
	 */
	public void remove(String license) {

		license = license.toLowerCase();
		RemoteSnifferEntry ent = map.get(license);
		if (ent != null) {

			if (ent.getConnectionState() == RemoteSnifferEntry.CONNECTED) {
				disconnectCurrent();
			}
		}

		if (ent != null)
			content.remove(ent);
		content.validate();
		contentPanel.revalidate();
		contentPanel.repaint();

		map.remove(license);
	}

	public static void refresh() {
		refresh(null);
	}

	/**
	 * Returns at once when a refresh is running or no licenses exist. Unconnected rows first show
	 * CHECKING; rows the reply does not mention end as OFFLINE, so a failed request marks every
	 * unconnected row offline.
	 */
	public static void refresh(String lastConnectedTo) {
		if (refreshing || map.size() == 0) {
			return;
		}

		lblCantReachServer.setText("Refreshing...");

		refreshing = true;

		new Thread("Refresher") {
			public void run() {

				for (Map.Entry<String, RemoteSnifferEntry> entry : map.entrySet()) {

					if (entry.getValue().getConnectionState() == RemoteSnifferEntry.CONNECTED) {
						continue;
					}

					entry.getValue().setState(RemoteSnifferEntry.CHECKING);

				}

				HttpsURLConnection con = null;
				try {

					URL url = new URL("https://device-relay.example/api/ListDevices");
					con = (HttpsURLConnection) url.openConnection();
					con.setConnectTimeout(5000);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/json");
					JSONObject jobj = new JSONObject();
					// Sends the map keys, which are always lowercase.
					jobj.put("licenseList", map.keySet());

					String body = jobj.toString();
					// Send post request
					con.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(con.getOutputStream());
					wr.writeBytes(body);
					wr.flush();
					wr.close();

					int responseCode = con.getResponseCode();
					Logger.log(4, "List devices", "Post body : " + body);
					Logger.log(4, "List devices", "Response Code : " + responseCode);

					if (responseCode == 200) {
						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String inputLine;
						StringBuffer response = new StringBuffer();

						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
						in.close();

						Logger.log(4, "List devices", "Response body : " + response.toString());

						// Expects an array of objects, each with license, state and deviceId.
						JSONArray json = new JSONArray(response.toString());

						for (int i = 0; i < json.length(); i++) {
							JSONObject obj = json.getJSONObject(i);
							String license = obj.getString("license");
							int state = obj.getInt("state");
							String deviceId = obj.getString("deviceId");

							// The lookup uses the returned license exactly, so it must match a
							// lowercase key.
							RemoteSnifferEntry ent = map.get(license);
							if (ent.getConnectionState() == RemoteSnifferEntry.CONNECTED) {
								continue;
							}

							// For example, after disconnecting from "abc", an ACTIVE state for
							// "abc" is shown as ONLINE; any other state is cast to byte unchanged.
							if (lastConnectedTo != null && ent.getLicenseKey().equalsIgnoreCase(lastConnectedTo)
									&& state == RemoteSnifferEntry.ACTIVE) {
								ent.setState(RemoteSnifferEntry.ONLINE);
							} else {
								ent.setState((byte) state);
							}

							ent.setDeviceId(deviceId);

						}

						lblCantReachServer.setText(null);

					} else {
						lblCantReachServer.setText("Can't reach server!");
					}

				} catch (Exception e) {
					e.printStackTrace();
					lblCantReachServer.setText("Can't reach server!");
				} finally {
					if (con != null)
						con.disconnect();
				}

				// Rows still CHECKING got no answer from the reply, so they become OFFLINE.
				for (Map.Entry<String, RemoteSnifferEntry> entry : map.entrySet()) {

					if (entry.getValue().getConnectionState() == RemoteSnifferEntry.CONNECTED) {
						continue;
					}

					if (entry.getValue().getState() == RemoteSnifferEntry.CHECKING) {
						entry.getValue().setState(RemoteSnifferEntry.OFFLINE);
					}

				}

				// Reached even after a failed request, since the catch above handles every
				// exception.
				refreshing = false;
			}
		}.start();

	}

}
