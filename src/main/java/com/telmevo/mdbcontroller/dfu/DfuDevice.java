/*
 * Drives a DFU firmware update over USB control transfers. init creates the libusb context, and
 * initDevice then finds and claims the device, storing handle and iface, which every later request
 * uses. So calls must run in the order init, initDevice, then requests. DfuSe erase and
 * set-address go through command, which leaves the latest GET_STATUS answer in status for
 * isStatusOK and isStateError.
 */
package com.telmevo.mdbcontroller.dfu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/** DFU 1.1 device with the STM32 DfuSe commands, over usb4java's LibUsb API. */
public class DfuDevice {

	/**
	 * These are bmRequestType values for class requests to an interface: 0x21 is host-to-device
	 * and 0xA1 is device-to-host.
	 */
	static final byte REQUEST_OUT = 0x21;
	static final byte REQUEST_IN = (byte) 0xA1;
	static final byte DFU_DNLOAD = 1;
	static final byte DFU_GETSTATUS = 3;
	static final byte DFU_CLRSTATUS = 4;
	static final byte DFU_ABORT = 6;
	/**
	 * DfuSe command codes, sent as the first payload byte of download block 0.
	 */
	static final byte DFUSE_SET_ADDRESS = 0x21;
	static final byte DFUSE_ERASE = 0x41;
	/**
	 * Timeout in milliseconds for each control transfer.
	 */
	static final long TIMEOUT = 5000;

	public Context context;
	public DeviceHandle handle;
	public int iface;
	public DfuStatus status;

	public void init() {
		context = new Context();
		int result = LibUsb.init(context);
		if (result != LibUsb.SUCCESS) {
			throw new LibUsbException("Unable to initialize libusb", result);
		}
	}

	/** Opens the first device with the given VID/PID and claims its DFU interface; null when none is found or it cannot be claimed. */
	public DeviceHandle initDevice(int vendorId, int productId, boolean detachKernelDriver, boolean abort) {
		DeviceList list = new DeviceList();
		if (LibUsb.getDeviceList(context, list) < 0) {
			return null;
		}
		try {
			for (Device d : list) {
				DeviceDescriptor desc = new DeviceDescriptor();
				LibUsb.getDeviceDescriptor(d, desc);
				// Descriptor IDs are Java shorts, so the int arguments are cast to match. For
				// example, PID 0xDF11 becomes the same negative short on both sides.
				if (desc.idVendor() != (short) vendorId || desc.idProduct() != (short) productId) {
					continue;
				}
				ConfigDescriptor config = new ConfigDescriptor();
				if (LibUsb.getActiveConfigDescriptor(d, config) != 0) {
					continue;
				}
				// Reset for each candidate so an interface number from a rejected device cannot
				// carry over.
				iface = -1;
				for (Interface i : config.iface()) {
					InterfaceDescriptor alt = i.altsetting()[0];
					// Class 0xFE with subclass 0x01 marks a DFU interface; only the first
					// alternate setting of each interface is checked.
					if (alt.bInterfaceClass() == (byte) 0xFE && alt.bInterfaceSubClass() == 0x01) {
						iface = alt.bInterfaceNumber();
						break;
					}
				}
				LibUsb.freeConfigDescriptor(config);
				if (iface < 0) {
					continue;
				}
				DeviceHandle h = new DeviceHandle();
				if (LibUsb.open(d, h) != 0) {
					continue;
				}
				if (detachKernelDriver) {
					// The result is ignored, so a failed detach still goes on to the claim
					// attempt.
					LibUsb.detachKernelDriver(h, iface);
				}
				// On a failed claim the handle is closed and the next matching device is tried.
				if (LibUsb.claimInterface(h, iface) != 0) {
					LibUsb.close(h);
					continue;
				}
				handle = h;
				if (abort) {
					// DFU_ABORT returns the device to dfuIDLE; its result is ignored.
					LibUsb.controlTransfer(handle, REQUEST_OUT, DFU_ABORT, (short) 0, (short) iface, ByteBuffer.allocateDirect(0), TIMEOUT);
				}
				return handle;
			}
		} finally {
			// Runs on every exit path; the opened handle keeps its own device reference after the
			// list is freed.
			LibUsb.freeDeviceList(list, true);
		}
		return null;
	}

	public int clearStatus() {
		return LibUsb.controlTransfer(handle, REQUEST_OUT, DFU_CLRSTATUS, (short) 0, (short) iface, ByteBuffer.allocateDirect(0), TIMEOUT);
	}

	/** GET_STATUS into {@link #status}; the LibUsb result (bytes read or a negative error). */
	public int updateStatus() {
		// Six bytes is the full GET_STATUS answer that DfuStatus parses.
		ByteBuffer buffer = ByteBuffer.allocateDirect(6);
		int result = LibUsb.controlTransfer(handle, REQUEST_IN, DFU_GETSTATUS, (short) 0, (short) iface, buffer, TIMEOUT);
		if (result >= 0) {
			byte data[] = new byte[6];
			buffer.get(data);
			status = new DfuStatus(data);
		}
		return result;
	}

	public boolean isStatusOK() {
		// Needs a prior successful updateStatus, because status is null until then.
		return status.isOK();
	}

	public boolean isStateError() {
		return status.getState() == DfuStatus.State.DFU_ERROR;
	}

	public int erasePage(int address) throws InterruptedException {
		return command(DFUSE_ERASE, address);
	}

	public int setPointer(int address) throws InterruptedException {
		return command(DFUSE_SET_ADDRESS, address);
	}

	/** DFU_DNLOAD of the buffer with wBlockNum = block (DfuSe: 2 is the first data block at the address pointer). */
	public int download(ByteBuffer buffer, int block) {
		return LibUsb.controlTransfer(handle, REQUEST_OUT, DFU_DNLOAD, (short) block, (short) iface, buffer, TIMEOUT);
	}

	public int reset() {
		return LibUsb.resetDevice(handle);
	}

	/** DfuSe command as DFU_DNLOAD block 0; the first GET_STATUS runs it, the second (after bwPollTimeout) reads its outcome. */
	int command(byte cmd, int address) throws InterruptedException {
		// For example, an erase at 0x08004000 gives the bytes 41 00 40 00 08, with the address
		// least significant byte first.
		ByteBuffer buffer = ByteBuffer.allocateDirect(5).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(cmd).putInt(address);
		int result = download(buffer, 0);
		// Short-circuit evaluation means result holds the download error or, if the download
		// succeeded, the GET_STATUS result.
		if (result < 0 || (result = updateStatus()) < 0) {
			return result;
		}
		// Waits the time the device asked for in the first answer before reading the outcome.
		Thread.sleep(status.getPollTimeout());
		if ((result = updateStatus()) < 0) {
			return result;
		}
		// A non-OK bStatus becomes LibUsb.ERROR_OTHER, so callers see 0 only on success.
		return isStatusOK() ? 0 : LibUsb.ERROR_OTHER;
	}
}
