/*
 * Walks a USB device through a firmware update in a Swing dialog. It finds the device by its
 * normal or DFU vendor and product IDs, switches a normal-mode device into DFU mode with a text
 * command, and loads a firmware image from a file or a download URL. It then writes the image in
 * 2048-byte chunks and resets the device. Start, the step-3 buttons and Cancel each spawn or stop
 * a worker thread. That thread shares the file, thread, dev, downloadStarted and close fields with
 * the UI, and rows for steps 1 to 5 are revealed as each step is reached.
 */
package com.telmevo.mdbcontroller;

import com.telmevo.mdbcontroller.dfu.DfuDevice;
import com.telmevo.mdbcontroller.dfu.DfuStatus;
import com.telmevo.mdbcontroller.logger.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONObject;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

/**
 * Each step row holds a label, a spinning progress bar and a label that later shows the yes or no
 * icon. Failure paths hide the bar, set no and re-enable Start so the user can run again.
 */
public class DfuDialog extends JDialog {

	private final JPanel contentPanel = new JPanel();

	/**
	 * The yes and no icons are shared by every dialog and stay null until init runs, so init must
	 * be called before any step result is shown.
	 */
	static Icon yes;
	static Icon no;
	/**
	 * The log area and its scroll pane are static so the static log method can reach them; each
	 * new DfuDialog replaces them, so log writes into the most recently built dialog.
	 */
	static JTextArea textPane;
	static JScrollPane scrollPane;
	/**
	 * Holds the firmware file picked in a chooser; the step-3 file handler sets it to null before
	 * each pick and returns early if nothing is chosen.
	 */
	File file = null;
	/**
	 * Holds the most recently started worker; setVisible and Cancel interrupt this one only, so
	 * starting a new worker drops the reference to the previous one.
	 */
	Thread thread;
	/**
	 * Created fresh by each Start run; its libusb context is used for every device listing, and
	 * dfuFileUpload writes through it.
	 */
	DfuDevice dev;
	JButton okButton;
	/**
	 * Becomes true only after dfuFileUpload has opened the DFU device, and Start clears it. From
	 * then on, cancelling sets close instead of interrupting, so a packet in flight is never cut
	 * in half.
	 */
	volatile boolean downloadStarted = false;
	/**
	 * Polled by the upload loop before each packet and by Start after the device-choice dialog
	 * returns; Start clears it at the beginning of each run.
	 */
	volatile boolean close = false;

	/** 10 seconds command timeout */
	public static final long TIMEOUT = 10000;

	/**
	 * Loads both icons from the classpath through Main's class loader.
	 */
	public static void init() {
		yes = new ImageIcon(Main.class.getResource("/images/yes.png"));
		no = new ImageIcon(Main.class.getResource("/images/no.png"));
	}

	/**
	 * Formats the message once per use and appends it on a new line. It mirrors the text to Logger
	 * at level 2 and scrolls to the bottom. It does nothing, not even Logger output, while no
	 * dialog has been built.
	 */
	public static void log(String str, Object... objs) {
		if (textPane != null) {
			// An empty area gets the text without a separator, so the log never starts with a
			// blank line.
			if (textPane.getText().isEmpty()) {
				textPane.setText(String.format(str, objs));
			} else {
				textPane.setText(textPane.getText() + "\n" + String.format(str, objs));
			}
			Logger.log(2, "DFU update", String.format(str, objs));
			textPane.revalidate();

			// Moving the vertical bar to its maximum keeps the newest line in view.
			JScrollBar sb = scrollPane.getVerticalScrollBar();
			sb.setValue(sb.getMaximum());
			scrollPane.revalidate();
		}
	}

	/**
	 * Hiding the dialog while a worker runs stops that worker. Before the upload has begun, the
	 * thread is interrupted and the rows are reset. Once the upload is under way, only close is
	 * set and the loop stops at its next packet check.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (!visible)
			if (thread != null && thread.isAlive()) {
				if (downloadStarted) {
					close = true;
				} else {
					thread.interrupt();
					resetStates();
				}
			}
		super.setVisible(visible);
	}

	/**
	 * Returns the rows to their start state: all rows hidden, step progress bars shown, result
	 * icons cleared, step-3 buttons visible and enabled, Cancel disabled and Start enabled. Start
	 * calls it before each run, and a Cancel before the upload calls it too.
	 */
	void resetStates() {
		panel_2.setVisible(false);
		panel_3.setVisible(false);
		panel_4.setVisible(false);
		panel_5.setVisible(false);
		panel_6.setVisible(false);
		panel_7.setVisible(false);
		// Restores the step-4 label, because the download handler replaces it with one that names
		// the version.
		lblNewLabel_1.setText("4. Uploading ");
		progressBar_2.setVisible(true);
		progressBar_3.setVisible(true);
		progressBar_4.setVisible(true);
		chkBox1.setIcon(null);
		// Clears the version text that normalModeContinue writes next to the step-1 icon.
		chkBox1.setText(null);
		chkBox2.setIcon(null);
		chkBox3.setIcon(null);
		chkBox4.setIcon(null);
		btnSelect.setVisible(true);
		btnNewButton.setVisible(true);
		// Undoes the Downloading... text that the latest-firmware handler sets while it fetches.
		btnNewButton.setText("Update to latest");
		btnNewButton.setEnabled(true);
		btnSelect.setEnabled(true);
		cancelButton.setText("Cancel");
		cancelButton.setEnabled(false);
		okButton.setEnabled(true);
	}

	/**
	 * Returns the port path of the device as dash-separated port numbers, from the root port outwards.
	 *
	 * @param dev
	 *            The device.
	 * @return The port path of the device.
	 */
	static String getPortPath(Device dev) {
		// Seven bytes suffice because libusb reports at most seven port numbers in a device's
		// path.
		final ByteBuffer buf = ByteBuffer.allocateDirect(7);
		// The result is the number of port numbers written into buf.
		final int result = LibUsb.getPortNumbers(dev, buf);
		final StringBuilder sb = new StringBuilder();
		Logger.log(4, "GetPortPath", "Result: " + result);
		// Reads the ports in the reverse order of buf. For example, result 2 with buf holding 1
		// then 4 builds "4-1-".
		for (int i = result - 1; i >= 0; i--)
			sb.append(buf.get(i) + "-");
		String str = sb.toString();
		// Drops the trailing dash, so "4-1-" becomes "4-1"; the multi-device picker later compares
		// against this exact text.
		return str.substring(0, str.length() - 1);
	}

	private JPanel panel;
	private JPanel panel_1;
	/**
	 * The panels panel_2 to panel_6 are the rows for steps 1 to 5, and panel_7 holds the closing
	 * hint; the buttons and progress bars below live inside these rows.
	 */
	private JPanel panel_2;
	private JLabel lblSearchingFor;
	private JLabel chkBox1;
	private JPanel panel_3;
	private JPanel panel_4;
	private JPanel panel_5;
	private JPanel panel_6;
	private JLabel lblNewLabel;
	private JLabel lblSelectFile;
	private JLabel chkBox2;
	private JLabel chkBox3;
	private JLabel lblNewLabel_1;
	private JProgressBar progressBar_1;
	private JLabel chkBox4;
	private JLabel lblDone;
	private JProgressBar progressBar_2;
	private JProgressBar progressBar_3;
	private JProgressBar progressBar_4;
	private JButton cancelButton;
	private JPanel panel_7;
	private JLabel lblNewLabel_2;
	private JButton btnNewButton;
	private JButton btnSelect;

	/**
	 * Create the dialog.
	 */
	public DfuDialog() {
		// Builds the fixed-size layout: a hidden log area on top, the step rows in a vertical box
		// in the center, and Start and Cancel in a grid at the bottom.
		setTitle("DFU firmware update");
		setBounds(100, 100, 424, 311);
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		panel = new JPanel();
		contentPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));
		// The log area is read-only and wraps at word boundaries. It and its scroll pane start
		// hidden, and the dialog code never makes them visible, so log text gathers there while
		// also reaching Logger.
		textPane = new JTextArea();
		textPane.setVisible(false);
		textPane.setLineWrap(true);
		textPane.setWrapStyleWord(true);
		textPane.setEditable(false);
		scrollPane = new JScrollPane(textPane);
		scrollPane.setVisible(false);
		panel.add(scrollPane, BorderLayout.NORTH);

		panel_1 = new JPanel();
		panel_1.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.add(panel_1, BorderLayout.CENTER);
		panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.Y_AXIS));

		panel_2 = new JPanel();
		panel_2.setBorder(new EmptyBorder(0, 0, 5, 0));
		panel_2.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_1.add(panel_2);
		panel_2.setLayout(new BoxLayout(panel_2, BoxLayout.X_AXIS));

		lblSearchingFor = new JLabel("1. Searching for device  ");
		lblSearchingFor.setFont(new Font("Tahoma", Font.PLAIN, 14));
		panel_2.add(lblSearchingFor);

		progressBar_2 = new JProgressBar();
		// Indeterminate bars animate while their step waits; each is hidden when the step ends,
		// and resetStates shows it again.
		progressBar_2.setIndeterminate(true);
		panel_2.add(progressBar_2);

		chkBox1 = new JLabel("");
		panel_2.add(chkBox1);
		panel_3 = new JPanel();
		panel_3.setBorder(new EmptyBorder(0, 0, 5, 0));
		panel_3.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_1.add(panel_3);
		panel_3.setLayout(new BoxLayout(panel_3, BoxLayout.X_AXIS));

		lblNewLabel = new JLabel("2. Device reset to DFU mode  ");
		lblNewLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		panel_3.add(lblNewLabel);

		progressBar_3 = new JProgressBar();
		progressBar_3.setIndeterminate(true);
		panel_3.add(progressBar_3);

		chkBox2 = new JLabel("");
		panel_3.add(chkBox2);
		panel_4 = new JPanel();
		panel_4.setBorder(new EmptyBorder(0, 0, 5, 0));
		panel_4.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_1.add(panel_4);
		panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.X_AXIS));

		lblSelectFile = new JLabel("3. Select file...  ");
		lblSelectFile.setFont(new Font("Tahoma", Font.PLAIN, 14));
		panel_4.add(lblSelectFile);

		progressBar_4 = new JProgressBar();
		progressBar_4.setIndeterminate(true);
		panel_4.add(progressBar_4);

		// The "..." button picks a local file and the other button fetches the latest release;
		// neither has a listener until dfuContinue adds one when step 3 opens.
		btnSelect = new JButton("...");
		panel_4.add(btnSelect);

		btnNewButton = new JButton("Update to latest");
		panel_4.add(btnNewButton);

		chkBox3 = new JLabel("");
		panel_4.add(chkBox3);
		panel_5 = new JPanel();
		panel_5.setBorder(new EmptyBorder(0, 0, 5, 0));
		panel_5.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_1.add(panel_5);
		panel_5.setLayout(new BoxLayout(panel_5, BoxLayout.X_AXIS));

		lblNewLabel_1 = new JLabel("4. Uploading  ");
		lblNewLabel_1.setFont(new Font("Tahoma", Font.PLAIN, 14));
		panel_5.add(lblNewLabel_1);
		progressBar_1 = new JProgressBar();
		// The upload bar counts bytes; dfuFileUpload sets its maximum to the image length and adds
		// each chunk's size.
		progressBar_1.setStringPainted(true);
		panel_5.add(progressBar_1);

		chkBox4 = new JLabel("");
		chkBox4.setBorder(new EmptyBorder(0, 5, 0, 0));
		panel_5.add(chkBox4);
		panel_6 = new JPanel();
		panel_6.setAlignmentY(1.0f);
		panel_6.setBorder(new EmptyBorder(0, 0, 5, 0));
		panel_6.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_1.add(panel_6);
		panel_6.setLayout(new BoxLayout(panel_6, BoxLayout.X_AXIS));

		lblDone = new JLabel("5. Done!");
		lblDone.setFont(new Font("Tahoma", Font.PLAIN, 19));
		panel_6.add(lblDone);

		panel_7 = new JPanel();
		panel_7.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel_1.add(panel_7);
		panel_7.setLayout(new BoxLayout(panel_7, BoxLayout.X_AXIS));

		lblNewLabel_2 = new JLabel("You can now close this dialog and connect to the device!");
		lblNewLabel_2.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel_7.add(lblNewLabel_2);
		lblNewLabel_2.setAlignmentY(0.0f);

		// Every row starts hidden and is shown as its step is reached.
		panel_2.setVisible(false);
		panel_3.setVisible(false);
		panel_4.setVisible(false);
		panel_5.setVisible(false);
		panel_6.setVisible(false);
		panel_7.setVisible(false);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			GridBagLayout gbl_buttonPane = new GridBagLayout();
			// The first column takes all spare width (weight 1.0), pushing Start and Cancel into
			// the two fixed 100-pixel columns on the right.
			gbl_buttonPane.columnWidths = new int[] { 200, 100, 100 };
			gbl_buttonPane.rowHeights = new int[] { 23, 0 };
			gbl_buttonPane.columnWeights = new double[] { 1.0, 0.0, 0.0 };
			gbl_buttonPane.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
			buttonPane.setLayout(gbl_buttonPane);
			{
				JButton btnSelectFile = new JButton("Select file");
				btnSelectFile.setVisible(false);
				btnSelectFile.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						JFileChooser fileCh = new JFileChooser();
						FileNameExtensionFilter filter = new FileNameExtensionFilter("Binary files (.bin)", "bin");
						fileCh.setFileFilter(filter);
						int result = fileCh.showOpenDialog(getRootPane());
						if (result == JFileChooser.APPROVE_OPTION) {
							file = fileCh.getSelectedFile();
						}
					}
				});
				GridBagConstraints gbc_btnSelectFile = new GridBagConstraints();
				gbc_btnSelectFile.fill = GridBagConstraints.HORIZONTAL;
				gbc_btnSelectFile.gridx = 0;
				gbc_btnSelectFile.gridy = 0;
				buttonPane.add(btnSelectFile, gbc_btnSelectFile);
			}
			{
				cancelButton = new JButton("Cancel");
				// Cancel stays disabled until a Start worker runs, because there is nothing to
				// stop before then.
				cancelButton.setEnabled(false);
				cancelButton.setActionCommand("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The same button serves as Cancel during a run and as Done after a
						// successful upload; in its Done role it only hides the dialog.
						if (cancelButton.getText().equals("Cancel")) {
							if (downloadStarted) {
								close = true;
							} else {
								// Setting close before the interrupt lets a worker that returns
								// from the device-choice dialog stop instead of carrying on.
								close = true;
								if (thread != null && thread.isAlive()) {
									thread.interrupt();
								}
								resetStates();
							}
							// Disables itself so one run cannot be cancelled twice; the next Start
							// worker enables it again.
							cancelButton.setEnabled(false);
						} else {
							setVisible(false);
						}
					}
				});
				GridBagConstraints gbc_cancelButton = new GridBagConstraints();
				gbc_cancelButton.fill = GridBagConstraints.HORIZONTAL;
				gbc_cancelButton.gridwidth = GridBagConstraints.REMAINDER;
				gbc_cancelButton.anchor = GridBagConstraints.NORTH;
				gbc_cancelButton.gridx = 2;
				gbc_cancelButton.gridy = 0;
				buttonPane.add(cancelButton, gbc_cancelButton);
			}
			{
				okButton = new JButton("Start");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Clears the rows left by any earlier run before starting a new worker.
						resetStates();
						okButton.setEnabled(false);
						// Runs discovery and the mode switch off the event thread, because it
						// waits on USB transfers, dialogs and sleeps of several seconds.
						thread = new Thread("DFU UPDATER") {
							public void run() {
								cancelButton.setEnabled(true);
								// When USBManagerHighLevel reports an open connection, exitSync is
								// called before the scan.
								if (USBManagerHighLevel.isConnected()) {
									USBManagerHighLevel.exitSync(true, null);
								}
								try {
									close = false;
									downloadStarted = false;
									panel_2.setVisible(true);
									// Each run builds and initializes a new DfuDevice, whose
									// libusb context is used for the listing below and for the
									// later upload.
									dev = new DfuDevice();
									dev.init();

									DeviceList dList = new DeviceList();
									LibUsb.getDeviceList(dev.context, dList);

									List<Device> possibleDevices = new ArrayList<Device>();
									List<DeviceDescriptor> devDescs = new ArrayList<DeviceDescriptor>();
									try {
										// Keeps every device whose IDs match either the DFU-mode
										// pair or the normal-mode pair. The descriptor is stored
										// at the same index as its device, so later lookups by
										// index stay paired.
										for (Device d : dList) {
											DeviceDescriptor desc = new DeviceDescriptor();
											LibUsb.getDeviceDescriptor(d, desc);
											if (desc.idProduct() == UsbCommunicationManager.productIdDfu && desc.idVendor() == UsbCommunicationManager.vendorIdDfu) {
												log("Device with DFU mode VID PID found. Check version");
												possibleDevices.add(d);
												devDescs.add(desc);
											}
											if (desc.idProduct() == UsbCommunicationManager.productId && desc.idVendor() == UsbCommunicationManager.vendorId) {
												log("Device with normal VID PID found. Check version");
												possibleDevices.add(d);
												devDescs.add(desc);
											}
										}
										// Nothing matched, so step 1 fails with a message and
										// Start is enabled again.
										if (possibleDevices.isEmpty()) {
											JOptionPane.showMessageDialog(DfuDialog.this, "<html>No MDB-USB interface found connected to the system, make sure the device is plugged in and retry!</html>");
											chkBox1.setIcon(no);
											progressBar_2.setVisible(false);
											okButton.setEnabled(true);
											return;
										} else if (possibleDevices.size() == 0) {
											JOptionPane.showMessageDialog(DfuDialog.this, "<html>No device found, make sure the device is plugged in and retry!</html>");
											chkBox1.setIcon(no);
											progressBar_2.setVisible(false);
											okButton.setEnabled(true);
											return;
										} else if (possibleDevices.size() == 1) {
											Device device = possibleDevices.get(0);
											DeviceDescriptor desc = devDescs.get(0);
											if (desc.idProduct() == UsbCommunicationManager.productIdDfu && desc.idVendor() == UsbCommunicationManager.vendorIdDfu) {
												dfuModeContinue(device);
											} else {
												normalModeContinue(device);
											}
											return;
										} else {

											// Each entry is labeled with its mode and the port
											// path from getPortPath, so the user can tell
											// identical devices apart.
											String ports[] = new String[possibleDevices.size()];
											for (int i = 0; i < ports.length; i++) {
												DeviceDescriptor desc = devDescs.get(i);
												if (desc.idProduct() == UsbCommunicationManager.productIdDfu && desc.idVendor() == UsbCommunicationManager.vendorIdDfu) {
													ports[i] = "DFU mode device at port " + getPortPath(possibleDevices.get(i));
												} else {
													ports[i] = "Normal mode device at port " + getPortPath(possibleDevices.get(i));
												}
											}
											// Blocks the worker until the user picks an entry or
											// dismisses the dialog.
											String selectedValue = (String) JOptionPane.showInputDialog(DfuDialog.this, "More than one device found connected to your PC, please select one of them!", "Select device", JOptionPane.INFORMATION_MESSAGE, null, ports, ports[0]);
											// A Cancel or hide during the pick sets close, so the
											// worker stops here.
											if (close) {
												return;
											}
											// A dismissed picker returns null, which
											// dfuContinue(false) turns into a failed step 1.
											if (selectedValue == null) {
												dfuContinue(false);
											} else {
												// Both label forms put the path in word six. For
												// "DFU mode device at port 4-1", splitting on spaces
												// gives "4-1" at index 5, and "Normal mode device at
												// port 4-1" splits the same way.
												String selectedPath = selectedValue.split(" ")[5];
												for (int i = 0; i < ports.length; i++) {
													Device selectedDevice = possibleDevices.get(i);
													// Finds the device whose path matches the picked
													// text and routes it by its IDs.
													if (getPortPath(selectedDevice).equals(selectedPath)) {
														DeviceDescriptor desc = devDescs.get(i);
														if (desc.idProduct() == UsbCommunicationManager.productIdDfu && desc.idVendor() == UsbCommunicationManager.vendorIdDfu) {
															dfuModeContinue(selectedDevice);
														} else {
															normalModeContinue(selectedDevice);
														}
														return;
													}
												}
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
										chkBox1.setIcon(no);
										progressBar_2.setVisible(false);
										okButton.setEnabled(true);
									} finally {
										// The device list is freed only after the continuation
										// methods return, so the Device objects they use stay
										// valid during the whole step.
										LibUsb.freeDeviceList(dList, true);
									}

								} catch (Exception ex) {
									ex.printStackTrace();
									chkBox1.setIcon(no);
									progressBar_2.setVisible(false);
									okButton.setEnabled(true);
								}
							}
						};
						thread.start();
					}
				});
				okButton.setActionCommand("OK");
				GridBagConstraints gbc_okButton = new GridBagConstraints();
				gbc_okButton.fill = GridBagConstraints.HORIZONTAL;
				gbc_okButton.gridx = 1;
				gbc_okButton.gridy = 0;
				buttonPane.add(okButton, gbc_okButton);
				getRootPane().setDefaultButton(okButton);
			}
		}
	}

	/**
	 * Asks a normal-mode device for its firmware version and, for version 1300 and above, sends a
	 * command that switches it to DFU mode. It then resets the device, waits 20 s for it to come
	 * back as a DFU device on the same bus and port, and continues with dfuContinue. Each failure
	 * path shows a message, marks step 1 with no and enables Start again.
	 */
	public void normalModeContinue(Device d) {
		try {
			boolean success = false;
			// Bus and port number are saved now, because after the reset the device is a new
			// libusb Device and these are the only values used to find it again.
			int portNumber = LibUsb.getPortNumber(d);
			int busNumber = LibUsb.getBusNumber(d);

			int result;
			DeviceHandle handle = new DeviceHandle();
			result = LibUsb.open(d, handle);

			if (result != 0) {
				JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem connecting to device, make sure the device is plugged in and retry!</html>");
				chkBox1.setIcon(no);
				progressBar_2.setVisible(false);
				okButton.setEnabled(true);
				return;
			}

			ConfigDescriptor config = new ConfigDescriptor();
			result = LibUsb.getActiveConfigDescriptor(d, config);
			if (result != 0) {
				JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem connecting to device, make sure the device is plugged in and retry!</html>");
				chkBox1.setIcon(no);
				progressBar_2.setVisible(false);
				okButton.setEnabled(true);
				LibUsb.close(handle);
				return;
			}
			boolean cdc = false;
			// A single-interface configuration is driven on interface 0. Any other count is
			// treated as the CDC layout, which is driven on interface 1; the kernel driver is
			// detached first so the claim can succeed.
			if (config.bNumInterfaces() == 1) {
				LibUsb.detachKernelDriver(handle, 0);
				result = LibUsb.claimInterface(handle, 0);
			} else {
				cdc = true;
				LibUsb.detachKernelDriver(handle, 1);
				result = LibUsb.claimInterface(handle, 1);
			}
			if (result != 0) {
				JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem connecting to device, make sure the device is plugged in and retry!</html>");
				chkBox1.setIcon(no);
				progressBar_2.setVisible(false);
				okButton.setEnabled(true);
				LibUsb.close(handle);
				return;
			}

			byte bytes[];
			if (cdc) {
				// The CDC layout gets a plain version query; the other layout first gets a mode
				// command and then the query in the same write.
				bytes = "V\n".getBytes();
			} else {
				bytes = "M,DEFAULT\nV\n".getBytes();
			}

			ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);

			buffer.put(bytes);
			IntBuffer transfered = IntBuffer.allocate(1);

			// Sends the query on OUT endpoint 0x01 with a 1000 ms limit.
			result = LibUsb.bulkTransfer(handle, (byte) 0x01, buffer, transfered, TIMEOUT / 10);

			if (result != 0) {
				JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem connecting to device, make sure the device is plugged in and retry!</html>");
				chkBox1.setIcon(no);
				progressBar_2.setVisible(false);
				okButton.setEnabled(true);
				LibUsb.releaseInterface(handle, cdc ? 1 : 0);
				LibUsb.close(handle);
				return;
			}

			// Replies are read in blocks of up to 256 bytes from IN endpoint 0x81.
			buffer = ByteBuffer.allocateDirect(256);
			long start = System.currentTimeMillis();
			StringBuffer strBuff = new StringBuffer();

			StringBuffer sb = new StringBuffer();
			String ver = null;
			// Polls until a version line arrives or 10 s pass; any transfer error other than
			// success or timeout ends the loop early.
			while (System.currentTimeMillis() - start <= TIMEOUT && ver == null) {
				transfered.clear();
				buffer.clear();
				result = LibUsb.bulkTransfer(handle, (byte) 0x81, buffer, transfered, TIMEOUT / 10);

				// A timed-out read is still processed, using whatever byte count libusb reports,
				// which may be zero.
				if (result == 0 || result == LibUsb.ERROR_TIMEOUT) {
					Logger.log(3, "DFU Update", transfered.get(0) + " bytes received ");
					byte data[] = new byte[transfered.get(0)];
					buffer.get(data, 0, data.length);

					String str = new String(data);
					// Carriage returns are removed so that only a newline marks the end of a
					// message.
					str = str.replace("\r", "");

					strBuff.append(str);
					String wholeString = strBuff.toString();
					for (char c : wholeString.toCharArray()) {
						if (c == '\n') {
							String msg = sb.toString();
							Logger.log(3, "DFU Update-MSG", msg);
							// Only lines starting with "v" carry the version: the CDC layout takes
							// the second comma field and the other layout the first.
							if (msg.startsWith("v")) {
								String strs[] = msg.split(",");
								if (cdc) {
									ver = strs[1];
								} else {
									ver = strs[0];
								}
							}
							sb.setLength(0);
						} else {
							sb.append(c);
						}
					}

					// Any text after the last newline is kept in strBuff and put in front of the
					// next block, so a line split across reads is joined before parsing.
					strBuff.setLength(0);
					strBuff.append(sb.toString());
					sb.setLength(0);
				} else {
					break;
				}
			}
			if (ver != null) {
				int version = 0;
				try {
					version = Integer.parseInt(ver.replace("v", "").replace(".", ""));
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem with device's version recognition, please try running again!</html>");
					chkBox1.setIcon(no);
					progressBar_2.setVisible(false);
					okButton.setEnabled(true);
					LibUsb.releaseInterface(handle, cdc ? 1 : 0);
					LibUsb.close(handle);
					return;
				}
				if (version >= 1300) {

					byte toSend[];
					if (cdc) {
						// The switch command differs by interface layout, just as the version
						// query does.
						toSend = "F,UPDATE\n".getBytes();
					} else {
						toSend = "M,UPGRADE\n".getBytes();
					}

					buffer = ByteBuffer.allocateDirect(toSend.length);
					buffer.put(toSend);
					transfered.clear();

					result = LibUsb.bulkTransfer(handle, (byte) 0x01, buffer, transfered, TIMEOUT / 10);

					if (result != 0) {
						JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem connecting to device, make sure the device is plugged in and retry!</html>");
						chkBox1.setIcon(no);
						progressBar_2.setVisible(false);
						okButton.setEnabled(true);
						LibUsb.releaseInterface(handle, cdc ? 1 : 0);
						LibUsb.close(handle);
						return;
					}

					// The interface is released and the device reset and closed, so the device can
					// re-enumerate in DFU mode.
					if (cdc) {
						LibUsb.releaseInterface(handle, 1);
					} else {
						LibUsb.releaseInterface(handle, 0);
					}

					LibUsb.resetDevice(handle);
					LibUsb.close(handle);
					success = true;
					if (success) {

						try {
							// Waits 20 s for the reset device to re-appear; an interrupt from
							// Cancel or hide ends the worker here without touching the rows.
							Thread.sleep(20000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}

						boolean found = false;
						DeviceList dList = new DeviceList();
						handle = new DeviceHandle();
						LibUsb.getDeviceList(dev.context, dList);
						for (Device d_t : dList) {

							DeviceDescriptor desc = new DeviceDescriptor();
							LibUsb.getDeviceDescriptor(d_t, desc);

							if (desc.idProduct() == UsbCommunicationManager.productIdDfu && desc.idVendor() == UsbCommunicationManager.vendorIdDfu) {
								// Only a device with the DFU IDs on the saved bus and port number
								// counts as the same unit.
								if (LibUsb.getBusNumber(d_t) == busNumber && LibUsb.getPortNumber(d_t) == portNumber) {
									if (handle != null && LibUsb.open(d_t, handle) == 0) {

										log("DEVICE FOUND, RESET");
										chkBox1.setIcon(yes);
										chkBox1.setText("Version: " + ver);
										progressBar_2.setVisible(false);
										panel_3.setVisible(true);
										LibUsb.resetDevice(handle);
										LibUsb.close(handle);
										found = true;
										// dfuContinue runs here, inside the listing loop and
										// before the list is freed, so the whole remaining update
										// happens within this call.
										dfuContinue(true);
									}
								}
							}
						}
						LibUsb.freeDeviceList(dList, true);

						// No matching DFU device means the switch did not show up in time, so step
						// 1 fails.
						if (!found) {
							JOptionPane.showMessageDialog(DfuDialog.this, "<html>Device not found after re-enumeration, please make sure the device is connected during the whole process and try again!</html>");
							chkBox1.setIcon(no);
							progressBar_2.setVisible(false);
							okButton.setEnabled(true);
							return;
						}
					}

				} else {
					JOptionPane.showMessageDialog(DfuDialog.this, "<html>The device's firmware version is recognized as lower than 1.3.0.0, these firmwares unfortunately doesn't support automatic updating, you will need to physicaly set the pin on the device to DFU update it! More info can be found <a href=\"https://docs.example/firmware/quickstart.pdf\">here</a> in the tab about <b>Firmware update</b>!</html>");
					chkBox1.setIcon(no);
					progressBar_2.setVisible(false);
					okButton.setEnabled(true);
					LibUsb.releaseInterface(handle, cdc ? 1 : 0);
					LibUsb.close(handle);
					return;
				}
			} else {
				JOptionPane.showMessageDialog(DfuDialog.this, "<html>Problem with device's version recognition, please try running again!</html>");
				chkBox1.setIcon(no);
				progressBar_2.setVisible(false);
				okButton.setEnabled(true);
				LibUsb.releaseInterface(handle, cdc ? 1 : 0);
				LibUsb.close(handle);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			chkBox1.setIcon(no);
			progressBar_2.setVisible(false);
			okButton.setEnabled(true);
		}
	}

	/**
	 * Opens a device that is already in DFU mode, resets it and closes it; whether the open
	 * succeeded decides if dfuContinue moves on or marks step 1 as failed.
	 */
	public void dfuModeContinue(Device d) {
		DeviceHandle handle = new DeviceHandle();
		int result = LibUsb.open(d, handle);
		if (result == 0) {

			log("DEVICE FOUND, RESET");
			chkBox1.setIcon(yes);
			progressBar_2.setVisible(false);
			LibUsb.resetDevice(handle);
			LibUsb.close(handle);
		}
		dfuContinue(result == 0);
	}

	/**
	 * Writes the whole image, from the buffer's position up to its limit, to the DFU device. It
	 * erases each 2048-byte page, points the device at it, downloads the chunk and polls the
	 * status. After the last chunk it sends a zero-length download and resets the device. The row
	 * icons show the outcome, and Cancel becomes Done on success.
	 */
	public void dfuFileUpload(ByteBuffer buffer, int length) {
		btnSelect.setVisible(false);
		btnNewButton.setVisible(false);
		// The bar maximum is the byte count passed in, which both callers set to the image length.
		progressBar_1.setMaximum(length);
		progressBar_1.setValue(0);
		chkBox3.setIcon(yes);
		progressBar_4.setVisible(false);
		panel_5.setVisible(true);
		boolean uploaded = false;
		try {
			// Opens the device by its DFU IDs; a null result is turned into an exception, so the
			// method falls through to the failure handling at the end.
			if (dev.initDevice(UsbCommunicationManager.vendorIdDfu, UsbCommunicationManager.productIdDfu, false, false) == null) {
				throw new Exception("ERROR initializing device");
			}
			// From here on, Cancel and hide only set close, and the loop below stops at a packet
			// boundary.
			downloadStarted = true;
			int ret, tries;
			// Clears and re-reads the status, sleeping for the poll timeout the device reports,
			// until the device reports OK in the DFU_IDLE state.
			do {
				dev.clearStatus();
				dev.updateStatus();
				Thread.sleep(dev.status.getPollTimeout());
			} while (!dev.isStatusOK() || dev.status.getState() != DfuStatus.State.DFU_IDLE);

			// The first chunk goes to address 0x08000000, and each later chunk goes 2048 bytes
			// higher.
			int page = 0x08000000;
			int packetSize = 2048;

			byte byteBuff[] = new byte[packetSize];
			ByteBuffer buff = ByteBuffer.allocateDirect(packetSize);
			while (buffer.remaining() > 0) {
				// A cancel is honoured only here, between packets: the interface is released and
				// the device reset and closed before the no icon is shown.
				if (close) {

					LibUsb.releaseInterface(dev.handle, dev.iface);
					LibUsb.resetDevice(dev.handle);
					LibUsb.close(dev.handle);
					okButton.setEnabled(true);
					log("Download cancelled!");
					chkBox4.setIcon(no);
					okButton.setEnabled(true);
					cancelButton.setEnabled(false);
					return;
				}
				buff.clear();
				int packS = packetSize;
				// Full chunks reuse buff, while the last short chunk gets a buffer of its exact
				// size. For example, a 5000-byte image is sent as 2048, 2048 and 904 bytes, to
				// addresses 0x08000000, 0x08000800 and 0x08001000.
				if (buffer.remaining() >= packetSize) {
					buffer.get(byteBuff);
					buff.put(byteBuff);
				} else {
					int rem = buffer.remaining();
					packS = rem;
					buffer.get(byteBuff, 0, rem);
					buff = ByteBuffer.allocateDirect(rem);
					buff.put(byteBuff, 0, rem);
				}
				tries = 0;
				// Erase is tried up to 10 times, with any error state cleared after each attempt
				// so the next one can run.
				do {
					ret = dev.erasePage(page);
					if (dev.isStateError()) {
						dev.clearStatus();
					}
					log("ERASE PAGE (" + page + ") " + ret);
				} while (ret < 0 && ++tries < 10);
				if (ret < 0) {
					LibUsb.close(dev.handle);
					throw new Exception("ERASE PAGE failed");
				}
				tries = 0;
				// Setting the address pointer is retried the same way, up to 10 times.
				do {
					ret = dev.setPointer(page);
					if (dev.isStateError()) {
						dev.clearStatus();
					}
					log("SET POINTER (" + page + ") " + ret);
				} while (ret < 0 && ++tries < 10);
				if (ret < 0) {
					LibUsb.close(dev.handle);
					throw new Exception("SET POINTER failed");
				}
				log("DOWNLOAD (" + page + ") " + dev.download(buff, 2));
				// The address moves on by the full packet size even after a short last chunk,
				// because nothing is written after that chunk.
				page += packetSize;

				// The bar advances by the bytes actually sent, so it ends at exactly the image
				// length.
				progressBar_1.setValue(progressBar_1.getValue() + packS);
				log("PACKET DOWNLOADED SIZE:" + packetSize);
				// Poll until idle, error or manifest state
				do {
					// A failed status read is only logged; the loop keeps polling and relies on
					// the state check to end.
					if ((ret = dev.updateStatus()) < 0) {
						log("Error during download get_status");
					}
					Thread.sleep(dev.status.getPollTimeout());
				} while (dev.status.getState() != DfuStatus.State.DFU_DOWNLOAD_IDLE && dev.status.getState() != DfuStatus.State.DFU_ERROR && dev.status.getState() != DfuStatus.State.DFU_MANIFEST);
				// A chunk that ends in an error or bad status stops the upload at once, without
				// the final zero-length download.
				if (!dev.isStatusOK()) {
					log("STATUS NOT OK! ABORTING NOW!");
					LibUsb.close(dev.handle);
					okButton.setEnabled(true);
					chkBox4.setIcon(no);
					okButton.setEnabled(true);
					cancelButton.setEnabled(false);
					return;
				}
			}
			// Download finished, send a zero-length download
			dev.download(ByteBuffer.allocateDirect(0), 2);
			// The zero-length download ends the transfer, as the DFU standard defines, and the
			// status read after it confirms that the device accepted the image.
			dev.updateStatus();
			if (!dev.isStatusOK()) {
				dev.clearStatus();
				log("DOWNLOAD FAILED!");
				LibUsb.close(dev.handle);
				okButton.setEnabled(true);
				chkBox4.setIcon(no);
				okButton.setEnabled(true);
				cancelButton.setEnabled(false);
				return;
			}
			progressBar_1.setValue(progressBar_1.getMaximum());
			// Resetting the device makes it leave DFU mode once the image is in place.
			dev.reset();
			LibUsb.close(dev.handle);
			uploaded = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Any exception from the upload lands here with uploaded still false, and the step is
		// marked as failed.
		if (!uploaded) {
			chkBox4.setIcon(no);
			okButton.setEnabled(true);
			cancelButton.setEnabled(false);
			return;
		}
		log("DOWNLOAD FINISHED!");
		okButton.setEnabled(true);
		chkBox4.setIcon(yes);
		panel_6.setVisible(true);
		panel_7.setVisible(true);
		// Renaming Cancel to Done changes its handler's branch, so a click now only hides the
		// dialog.
		cancelButton.setText("Done");
		JScrollBar sb = scrollPane.getVerticalScrollBar();
		sb.setValue(sb.getMaximum());
		scrollPane.revalidate();
	}

	/**
	 * A false argument marks step 1 as failed and ends the run. A true argument waits 5 s for the
	 * reset device, marks step 2 and opens step 3. It attaches fresh handlers for the file and
	 * latest-release buttons, each of which starts its own worker that ends in dfuFileUpload.
	 */
	public void dfuContinue(boolean success) {
		if (!success) {
			chkBox1.setIcon(no);
			progressBar_2.setVisible(false);
			okButton.setEnabled(true);
			cancelButton.setEnabled(false);
		} else {
			panel_3.setVisible(true);
			try {
				// An interrupt during this 5 s wait ends the run here, leaving step 2 still
				// spinning.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			}

			log("DEVICE RESET, CONTINUE");
			progressBar_3.setVisible(false);
			chkBox2.setIcon(yes);
			panel_4.setVisible(true);

			// Removing the old handlers first keeps a repeated run from stacking a second handler
			// on each button.
			for (ActionListener listener : btnSelect.getActionListeners()) {
				btnSelect.removeActionListener(listener);
			}
			for (ActionListener listener : btnNewButton.getActionListeners()) {
				btnNewButton.removeActionListener(listener);
			}
			btnSelect.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evnt) {
					// The file handler runs on its own worker, because the upload that follows
					// blocks for the whole transfer.
					thread = new Thread("DFU uploader") {
						public void run() {
							file = null;
							JFileChooser fileCh = new JFileChooser();
							FileNameExtensionFilter filter = new FileNameExtensionFilter("Binary files (.bin)", "bin");
							fileCh.setFileFilter(filter);

							// The chooser opens in ./firmware when that folder exists, and in the
							// working folder otherwise.
							File dir = new File("./firmware");
							if (dir.exists()) {
								fileCh.setCurrentDirectory(dir);
							} else {
								fileCh.setCurrentDirectory(new File("."));
							}

							int result = fileCh.showOpenDialog(getRootPane());
							if (result == JFileChooser.APPROVE_OPTION) {
								file = fileCh.getSelectedFile();
							}

							// A cancelled chooser leaves the buttons and their handlers in place,
							// so the user can pick again.
							if (file == null) {
								return;
							}
							// After a valid pick, both handlers are removed and both buttons
							// disabled, so a second upload cannot start while this one runs.
							for (ActionListener listener : btnNewButton.getActionListeners()) {
								btnNewButton.removeActionListener(listener);
							}
							for (ActionListener listener : btnSelect.getActionListeners()) {
								btnSelect.removeActionListener(listener);
							}
							btnNewButton.setEnabled(false);
							btnSelect.setEnabled(false);
							ByteBuffer buffer = null;
							try (FileInputStream fis = new FileInputStream(file); DataInputStream dis = new DataInputStream(fis)) {
								// The buffer is sized from available(), and readFully fills it
								// completely or throws if the stream ends early.
								int avail = dis.available();
								buffer = ByteBuffer.wrap(new byte[avail]);
								while (dis.available() > 0) {
									dis.readFully(buffer.array());
								}
								dis.close();
								fis.close();

								dfuFileUpload(buffer, avail);

							} catch (Exception ex) {
								ex.printStackTrace();
								// A read failure marks step 3 as failed, hides both choice buttons
								// and re-enables Start, since the handlers are already gone.
								chkBox3.setIcon(no);
								progressBar_4.setVisible(false);
								okButton.setEnabled(true);
								cancelButton.setEnabled(false);
								btnSelect.setVisible(false);
								btnNewButton.setVisible(false);
							}
						}
					};
					thread.start();
				}
			});
			btnNewButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evnt) {
					// Both choices are disabled while the fetch runs, and every failure path below
					// enables them again.
					btnNewButton.setText("Downloading...");
					btnNewButton.setEnabled(false);
					btnSelect.setEnabled(false);
					thread = new Thread("DFU uploader") {
						public void run() {
							// A null result means the release information could not be fetched, so
							// the user is told and the buttons are restored.
							JSONObject json = Main.fetchFirmwareVersion();
							if (json == null) {
								JOptionPane.showMessageDialog(DfuDialog.this, "<html>Cannot connect to norvale firmware server, please check your internet connection or upload a firmware from file!</html>");
								btnNewButton.setEnabled(true);
								btnSelect.setEnabled(true);
								btnNewButton.setText("Update to latest");
								return;
							} else {
								// The JSON is expected to carry a "url" for the image and an
								// integer "version"; getString and getInt throw if either key is
								// absent.
								String url = json.getString("url");
								try {
									// Spaces in the link are encoded as %20 so that URL accepts
									// it.
									URL obj = new URL(url.replace(" ", "%20"));
									HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
									con.setConnectTimeout(5000);
									con.setDoOutput(true);
									con.setRequestMethod("GET");

									int responseCode = con.getResponseCode();
									Logger.log(4, "Version fetch", "Sending 'GET' request to URL : " + obj.toString());
									Logger.log(4, "Version fetch", "Response Code : " + responseCode);

									if (responseCode == 200) {
										// data returned
										int length = con.getContentLength();
										// The image array is sized from the Content-Length header,
										// and readFully requires the body to supply that many
										// bytes.
										byte bBuff[] = new byte[length];
										try (DataInputStream in = new DataInputStream(con.getInputStream())) {
											in.readFully(bBuff);
										}

										for (ActionListener listener : btnSelect.getActionListeners()) {
											btnSelect.removeActionListener(listener);
										}
										for (ActionListener listener : btnNewButton.getActionListeners()) {
											btnNewButton.removeActionListener(listener);
										}
										int verInt = json.getInt("version");
										StringBuilder sb = new StringBuilder();
										sb.append(Math.floorDiv(verInt, 1000));
										sb.append(".");
										sb.append(Math.floorMod(Math.floorDiv(verInt, 100), 10));
										sb.append(".");
										sb.append(Math.floorMod(Math.floorDiv(verInt, 10), 10));
										sb.append(".");
										sb.append(Math.floorMod(verInt, 10));
										lblNewLabel_1.setText("4. Uploading version " + sb.toString() + " ");

										// The downloaded bytes are uploaded directly, and the
										// return skips the shared failure message below.
										dfuFileUpload(ByteBuffer.wrap(bBuff), length);
										return;
									} else {
										// A non-200 reply has its body copied to standard output
										// before falling through to the failure message.
										byte buff[] = new byte[128];
										try (DataInputStream in = new DataInputStream(con.getInputStream())) {
											int len;
											while ((len = in.read(buff)) != -1) {
												System.out.write(buff, 0, len);
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Reached after a non-200 reply or any exception; the message is shown
							// and both choice buttons are enabled again with their original text.
							JOptionPane.showMessageDialog(DfuDialog.this, "<html>Cannot connect to norvale firmware server, please check your internet connection or upload a firmware from file!</html>");
							btnNewButton.setEnabled(true);
							btnSelect.setEnabled(true);
							btnNewButton.setText("Update to latest");
						}
					};
					thread.start();
				}
			});
		}
	}
}
