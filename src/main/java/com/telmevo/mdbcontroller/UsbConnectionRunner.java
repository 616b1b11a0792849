/*
 * Opens one chosen libusb device on its own thread and, once an interface is claimed, hands off to
 * UsbCommunicationManager.start with the caller's callbacks. Results go into the manager's shared
 * static fields (dev, listener, config, iface, cdc), and the installed listener ends the
 * connection through the manager's exit on detach or error. Every setup failure reports
 * ERR_CANNOT_OPEN to failed when it is non-null; the checked failure paths also clear
 * lastSelectedChain, and those after registration remove the listener again.
 */
package com.telmevo.mdbcontroller;

import com.telmevo.mdbcontroller.logger.Logger;

import javax.swing.JOptionPane;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotOpenException;
import javax.usb.event.UsbDeviceDataEvent;
import javax.usb.event.UsbDeviceErrorEvent;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;

class UsbConnectionRunner extends Thread {

	/**
	 * Device to open; null is reported as a failure rather than thrown.
	 */
	private final UsbDevice device;
	private final USBManagerHighLevel.ConnectionCallback failed;
	private final Runnable complete;

	UsbConnectionRunner(String name, UsbDevice device, USBManagerHighLevel.ConnectionCallback failed,
			Runnable complete) {
		super(name);
		this.device = device;
		this.failed = failed;
		this.complete = complete;

	}

	@Override
	public void run() {

		try {
			// Stored in the shared field before any check, so the manager holds this device even
			// when setup later fails.
			UsbCommunicationManager.dev = this.device;

			if (UsbCommunicationManager.dev == null) {
				UsbCommunicationManager.lastSelectedChain = null;
				if (failed != null)
					failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
			} else {
				// Detach and error events both end the connection; data events are ignored.
				UsbCommunicationManager.listener = new UsbDeviceListener() {
					@Override
					public void usbDeviceDetached(UsbDeviceEvent event) {
						UsbCommunicationManager.exit();
					}

					@Override
					public void dataEventOccurred(UsbDeviceDataEvent event) {
					}

					@Override
					public void errorEventOccurred(UsbDeviceErrorEvent event) {
						UsbCommunicationManager.exit();
					}

				};
				// Registered before the configuration is read, so a detach during setup already
				// triggers exit.
				UsbCommunicationManager.dev.addUsbDeviceListener(UsbCommunicationManager.listener);
				UsbCommunicationManager.config = UsbCommunicationManager.dev.getActiveUsbConfiguration();
				if (UsbCommunicationManager.config != null) {
					// A single interface marks a legacy device; otherwise interface 1 is claimed
					if (UsbCommunicationManager.config.getUsbInterfaces().size() == 1) {
						Logger.log(4, "[USB-MANAGER]", "Device recognized as LEGACY version device");
						UsbCommunicationManager.iface = UsbCommunicationManager.config.getUsbInterface((byte) 0);
						UsbCommunicationManager.cdc = false;
						if (UsbCommunicationManager.iface == null) {
							UsbCommunicationManager.lastSelectedChain = null;
							UsbCommunicationManager.dev.removeUsbDeviceListener(UsbCommunicationManager.listener);
							if (failed != null)
								failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
							return;
						}
					} else {
						Logger.log(4, "[USB-MANAGER]", "Device recognized as CDC version device");
						UsbCommunicationManager.cdc = true;
						UsbCommunicationManager.iface = UsbCommunicationManager.config.getUsbInterface((byte) 1);
						if (UsbCommunicationManager.iface == null) {
							UsbCommunicationManager.lastSelectedChain = null;
							UsbCommunicationManager.dev.removeUsbDeviceListener(UsbCommunicationManager.listener);
							if (failed != null)
								failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
							return;
						}
					}

					try {
						// forceClaim returning true asks the javax.usb implementation to take the
						// interface even if another driver holds it.
						UsbCommunicationManager.iface.claim(new UsbInterfacePolicy() {
							@Override
							public boolean forceClaim(javax.usb.UsbInterface usbInterface) {
								return true;
							}
						});
						// Runs only after a successful claim, passing the caller's callbacks on
						// unchanged.
						UsbCommunicationManager.start(complete, failed);
					} catch (UsbNotActiveException | UsbDisconnectedException | UsbException
							| UsbNotOpenException | IllegalArgumentException e) {
						e.printStackTrace();
						UsbCommunicationManager.lastSelectedChain = null;
						UsbCommunicationManager.dev.removeUsbDeviceListener(UsbCommunicationManager.listener);
						if (failed != null)
							failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
						// Only failures whose message starts with this text add a permissions
						// dialog, shown after failed has already run.
						if (e.getMessage() != null && e.getMessage().startsWith("USB error 3"))
							JOptionPane
									.showMessageDialog(Main.getFrame(),
											"<html>Insufficient permissions! Please run the application as root!</html>",
											"Connection error", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// Without an active configuration there is no interface to claim.
					UsbCommunicationManager.lastSelectedChain = null;
					UsbCommunicationManager.dev.removeUsbDeviceListener(UsbCommunicationManager.listener);
					if (failed != null)
						failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
				}
			}

		} catch (Exception e) {
			// Any other exception is still reported as ERR_CANNOT_OPEN, but this path leaves
			// lastSelectedChain and the listener as they were.
			e.printStackTrace();
			if (failed != null)
				failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
		}
	}

}
