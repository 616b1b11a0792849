/*
 * Routes each connection-level call to either the serial manager or the libusb manager, chosen by
 * the shared static using field, so callers need not know which transport is active. connect lists
 * both kinds of device on a background thread and lets the user pick one in a dialog. It then sets
 * using to match and hands the device, with the caller's callbacks, to that manager. The other
 * methods only read from or forward to whichever manager using names, so they rely on connect
 * having set it; it starts as SERIAL.
 */
package com.telmevo.mdbcontroller;

import com.fazecast.jSerialComm.SerialPort;
import com.telmevo.mdbcontroller.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.usb.UsbDevice;

public class USBManagerHighLevel {

	public static final byte SERIAL = 0;
	public static final byte USB = 1;
	/**
	 * Written by connect's background thread and read by every dispatch method here; holds SERIAL
	 * or USB.
	 */
	public static byte using = 0;

	/**
	 * Receives one of the ERR_ codes below when a connection attempt fails.
	 */
	public static interface ConnectionCallback {
		public void run(int code);
	}

	public static final byte ERR_NO_DEVICE_FOUND = 1;
	public static final byte ERR_CANNOT_OPEN = 2;
	public static final byte ERR_NOT_RESPONDING = 3;
	public static final byte ERR_NO_DEVICE_CHOSEN = 4;

	/**
	 * A serial link counts as up only while its port object exists and is open; USB relies on the
	 * manager's own flag.
	 */
	public static boolean isConnected() {
		if (using == SERIAL)
			return SerialCommunicationManager.sPort == null ? false : SerialCommunicationManager.sPort
					.isOpen();
		return UsbCommunicationManager.connected;
	}

	public static String getUid() {
		if (using == SERIAL) {
			return SerialCommunicationManager.uid;
		} else {
			return UsbCommunicationManager.uid;
		}
	}

	public static String getVer() {
		if (using == SERIAL) {
			return SerialCommunicationManager.ver;
		} else {
			return UsbCommunicationManager.ver;
		}
	}

	/**
	 * Cancels only the active manager's license timer; the other manager's timer is left
	 * untouched.
	 */
	public static void closeLicenseTimers() {
		if (using == SERIAL)
			SerialCommunicationManager.timerFuture.cancel(false);
		else
			UsbCommunicationManager.timerFuture.cancel(false);
	}

	public static void setUnlicensed(boolean b) {
		if (using == SERIAL)
			SerialCommunicationManager.unlicensed = b;
		else
			UsbCommunicationManager.unlicensed = b;
	}

	public static void sendReset() {
		if (using == SERIAL)
			SerialCommunicationManager.sendReset();
		else
			UsbCommunicationManager.sendReset();
	}

	public static void send(byte[] data) {
		if (using == SERIAL)
			SerialCommunicationManager.send(data);
		else
			UsbCommunicationManager.send(data);
	}

	public static void sendRaw(byte[] data) {
		if (using == SERIAL)
			SerialCommunicationManager.sendRaw(data);
		else
			UsbCommunicationManager.sendRaw(data);
	}

	public static boolean hasStarted() {
		if (using == SERIAL)
			return SerialCommunicationManager.start;
		else
			return UsbCommunicationManager.start;
	}

	public static boolean isOldFirmware() {
		if (using == SERIAL)
			return SerialCommunicationManager.oldFirmware;
		else
			return UsbCommunicationManager.oldFirmware;
	}

	public static long getStartTime() {
		if (using == SERIAL)
			return SerialCommunicationManager.startTime;
		else
			return UsbCommunicationManager.startTime;
	}

	public static void exit(boolean b, Runnable run) {
		if (using == SERIAL)
			SerialCommunicationManager.exit(b, run);
		else
			UsbCommunicationManager.exit(b, run);
	}

	public static void exitSync(boolean b, Runnable run) {
		if (using == SERIAL)
			SerialCommunicationManager.exitSync(b, run);
		else
			UsbCommunicationManager.exitSync(b, run);
	}

	/**
	 * The two managers name their first step differently: serial begins with modeSet, USB with
	 * start.
	 */
	public static void start(Runnable success, ConnectionCallback failed) {
		if (using == SERIAL)
			SerialCommunicationManager.modeSet(success, failed);
		else
			UsbCommunicationManager.start(success, failed);

	}

	public static void relayOn() {
		if (using == SERIAL)
			SerialCommunicationManager.relayOn();
		else
			UsbCommunicationManager.relayOn();
	}

	public static void relayOff() {
		if (using == SERIAL)
			SerialCommunicationManager.relayOff();
		else
			UsbCommunicationManager.relayOff();
	}

	public static boolean isUnlicensed() {
		if (using == SERIAL)
			return SerialCommunicationManager.unlicensed;
		else
			return UsbCommunicationManager.unlicensed;
	}

	public static void connect(Runnable success, ConnectionCallback failed) {
		// Listing and the dialog run off the caller's thread, so connect returns at once and
		// failures found here reach failed on this thread.
		new Thread() {
			@Override
			public void run() {
				List<UsbDevice> usbDevices = UsbCommunicationManager.getConnectedDeviceList();

				List<SerialPort> serialDevices = SerialCommunicationManager.getConnectedDeviceList();

				// Each label carries the port name as one space-separated word, which the parsing
				// below recovers by its fixed position.
				List<String> chooseFrom = new ArrayList<String>();
				if (usbDevices != null) {
					for (UsbDevice dev : usbDevices) {
						chooseFrom.add("MDB Interface (libusb) at port " + UsbCommunicationManager.getUsbPortChain((dev)));
					}
				}
				if (serialDevices != null) {
					for (SerialPort dev : serialDevices) {
						// Only ports whose description matches the manager's expected text get the
						// MDB Interface label; the rest stay selectable as generic serial devices.
						if (dev.getPortDescription().equals(SerialCommunicationManager.serialPortDesc)) {
							chooseFrom.add("MDB Interface (CDC serial) at port " + dev.getSystemPortName());
						} else {
							chooseFrom.add("Serial device at port " + dev.getSystemPortName());
						}
						Logger.log(4, "Serial", "Serial device: " + dev.getPortDescription() + " "
								+ dev.getDescriptivePortName());
					}
				}

				// Sorting puts "MDB Interface (CDC serial)" before "MDB Interface (libusb)" before
				// "Serial device", so the preselected first entry is an MDB interface whenever one
				// is listed.
				Collections.sort(chooseFrom);

				if (chooseFrom.size() == 0) {
					if (failed != null)
						failed.run(ERR_NO_DEVICE_FOUND);
					return;
				} else {
					String str = (String) JOptionPane.showInputDialog(
							Main.getFrame(), "Please choose the device you want to connect to!",
							"MDB Interface connection", JOptionPane.QUESTION_MESSAGE, null,
							chooseFrom.toArray(), chooseFrom.get(0));
					
					// Null means the dialog was cancelled or closed.
					if (str == null) {
						if (failed != null)
							failed.run(ERR_NO_DEVICE_CHOSEN);
						return;
					}

					// Word positions: "MDB Interface (CDC serial) at port COM3" has COM3 at index
					// 6, the libusb label has its port chain at index 5, and "Serial device at
					// port COM4" has COM4 at index 4.
					String[] splittedString = str.split(" ");

					if (str.startsWith("MDB Interface (CDC serial)")) {
						SerialPort found = null;
						// Maps the chosen label back to the port object from the same listing,
						// since the dialog returns only the text.
						for (SerialPort dev : serialDevices) {
							if (splittedString[6].equals(dev.getSystemPortName())) {
								found = dev;
								break;
							}
						}
						if (found == null) {
							if (failed != null)
								failed.run(ERR_NO_DEVICE_FOUND);
							return;
						} else {
							using = SERIAL;
							// using is switched just before connecting, so every later dispatch
							// goes to the serial manager.
							SerialCommunicationManager.connect(found, success, failed);
						}

					} else if (str.startsWith("MDB Interface (libusb)")) {
						UsbDevice found = null;
						for (UsbDevice dev : usbDevices) {
							// libusb devices are matched by their port chain string rather than a
							// system port name.
							if (splittedString[5].equals(UsbCommunicationManager.getUsbPortChain(dev))) {
								found = dev;
								break;
							}
						}
						if (found == null) {
							if (failed != null)
								failed.run(ERR_NO_DEVICE_FOUND);
							return;
						} else {
							using = USB;
							UsbCommunicationManager.connect(found, success, failed);
						}
					} else {
						// Plain serial devices still go through the serial manager, the same as a
						// CDC interface.
						SerialPort found = null;
						for (SerialPort dev : serialDevices) {
							if (splittedString[4].equals(dev.getSystemPortName())) {
								found = dev;
								break;
							}
						}
						if (found == null) {
							if (failed != null)
								failed.run(ERR_NO_DEVICE_FOUND);
							return;
						} else {
							using = SERIAL;
							SerialCommunicationManager.connect(found, success, failed);
						}
					}
				}
			}
		}.start();

	}
}
