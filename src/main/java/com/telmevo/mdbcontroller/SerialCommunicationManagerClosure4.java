package com.telmevo.mdbcontroller;

import com.fazecast.jSerialComm.SerialPort;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

class SerialCommunicationManagerClosure4 extends Thread {

	private final SerialPort port;
	private final USBManagerHighLevel.ConnectionCallback failed;
	private final Runnable complete;

	SerialCommunicationManagerClosure4(String name, SerialPort port, USBManagerHighLevel.ConnectionCallback callback,
			Runnable runnable) {
		super(name);
		this.port = port;
		this.failed = callback;
		this.complete = runnable;
	}

	@Override
	public void run() {
		SerialCommunicationManager.sPort = this.port;
		if (SerialCommunicationManager.sPort == null || !SerialCommunicationManager.sPort.openPort()) {

			if (failed != null)
				failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
		} else {
			SerialCommunicationManager.sPort.setBaudRate(115200);
			SerialCommunicationManager.sPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 10, 500);
			SerialCommunicationManager.writeQueue = new LinkedTransferQueue<>();
			if (SerialCommunicationManager.writer != null && (!SerialCommunicationManager.writer.isInterrupted())) {
				try {
					SerialCommunicationManager.writer.interrupt();
				} catch (Exception e) {
				}
			}
			SerialCommunicationManager.writer = new SerialCommunicationManager.Writer();
			SerialCommunicationManager.writer.start();
			SerialCommunicationManager.timerFuture = Main.timer.schedule(new Runnable() {
				@Override
				public void run() {
					SerialCommunicationManager.exit(false, null);
				}
			}, 5, TimeUnit.MINUTES);
			SerialCommunicationManager.firstTimestamp = -1;
			SerialCommunicationManager.startTime = -1;
			SerialCommunicationManager.start = false;
			SerialCommunicationManager.unlicensed = false;
			SerialCommunicationManager.responseOk = complete;
			SerialCommunicationManager.responseChecker = Main.timer.schedule(new Runnable() {
				@Override
				public void run() {
					if (!SerialCommunicationManager.start) {
						SerialCommunicationManager.responseChecker = null;
						SerialCommunicationManager.responseOk = null;
						if (failed != null)
							failed.run(USBManagerHighLevel.ERR_NOT_RESPONDING);
					}
				}
			}, 3000, TimeUnit.MILLISECONDS);
			SerialCommunicationManager.modeSet(complete, failed);
		}
	}

}
