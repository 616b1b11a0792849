/*
 * Opens one serial link to an attached device, starts its worker threads, sends text commands and
 * turns received lines into messages for the UI table. ConnectionRunner opens the port, starts the
 * Writer, arms two timers and calls modeSet, which starts either a Reader plus Parser pair
 * (Main.mode 0) or a VMCReader. Outgoing bytes go through send or sendRaw into writeQueue, which
 * the Writer drains onto the port. In the Reader path each line goes to parse, which queues
 * DataPack objects that the Parser thread hands to Main.parse, while the VMCReader handles its
 * lines itself. All state is static and shared by these threads, and exitSync tears it all down,
 * flushing packs still queued.
 */
package com.telmevo.mdbcontroller;

import com.fazecast.jSerialComm.SerialPort;
import com.telmevo.mdbcontroller.console.ConsoleWindow;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.DataPack;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SerialCommunicationManager {
	
	
	/**
	 * Size of the read buffer given to Reader and VMCReader by modeSet.
	 */
	public static final int bufferSize = 1024;
	
	/**
	 * Set when the version line reports a number below Main.currentFirmwareVersion.
	 */
	static boolean oldFirmware = false;
	/**
	 * Set when License.check rejects the device id and reset on each connect; exitSync then
	 * disables connecting and leaves the Connect button off.
	 */
	static boolean unlicensed = false;
	
	static String lastSelectedPort = null;
	
	/**
	 * The open port. ConnectionRunner sets it and exitSync nulls it, which also ends the Writer
	 * loop.
	 */
	static SerialPort sPort = null;
	/**
	 * Stays -1 until the first ACK line arrives, then holds the wall-clock millis of that moment.
	 */
	static long startTime = -1;
	
	/**
	 * Five-minute task that calls exit; it is cancelled when the license check passes or on
	 * disconnect.
	 */
	static ScheduledFuture<?> timerFuture;
	
	/**
	 * A DelayQueue, so poll only returns packs whose delay has expired. modeSet creates a fresh
	 * one, and the Parser stops once it is null.
	 */
	static DelayQueue<DataPack> dataQueue = null;
	/**
	 * Created anew by each connection before the Writer starts.
	 */
	static LinkedTransferQueue<byte[]> writeQueue = null;
	
	static Writer writer;
	static Parser parser;
	static Reader snifferReader;
	static VMCReader vmcReader;
	
	/**
	 * Returns null instead of throwing if enumerating ports fails, so callers must handle null.
	 */
	public static List<SerialPort> getConnectedDeviceList () {
		try {
			return Arrays.asList(SerialPort.getCommPorts());
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Disables the controls on the caller's thread, then runs exitSync on a new thread. The
	 * Writer, the readers and the timer all call this, and they return without waiting on
	 * exitSync's join.
	 */
	public static void exit(boolean force, Runnable run) {
		
		Main.btnNewButton.setEnabled(false);
		Main.mntmAutoLicense.setEnabled(false);
		Main.mntmNewMenuItem.setEnabled(false);
		
		new Thread("Serial connection closer") {
			public void run () {
				exitSync (force, run);
			}
		}.start();
		
	}

	/**
	 * Stops everything in order: timers, then threads, then the port, then the remaining queue.
	 * The run callback fires last, after the status reads Disconnected.
	 */
	public static void exitSync(boolean force, Runnable run) {
		Main.bottomLabel.setText(null);
		Main.bottomLabel.setText("Disconnecting...");
		
		Main.mntmRelayOff.setEnabled(false);
		Main.mntmRelayOn.setEnabled(false);
		
		Main.btnNewButton.setText("Connect");
		
		// Cleared so a late ACK line cannot run the connect callback after disconnecting.
		if (responseOk != null) {
			responseOk = null;
		}
		
		if (responseChecker != null) {
			responseChecker.cancel(false);
		}
		
		// A normal exit of an unlicensed session disables connecting; a forced exit skips this.
		if (unlicensed && !force) {
			Main.disableConnection();
		}
		
		// Stops the five-minute disconnect timer; cancel(false) does not interrupt it if it is
		// already running.
		if (timerFuture != null && (!timerFuture.isCancelled() || !timerFuture.isDone())) {
			timerFuture.cancel(false);
		}
		
		if (writer != null && !writer.isInterrupted()) {
			writer.interrupt();
		}
		// The Parser is joined, not only interrupted, so it has stopped polling before this thread
		// drains the queue below.
		if (parser != null && !parser.isInterrupted()) {
			parser.interrupt();
			try {
				parser.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (snifferReader != null && !snifferReader.isInterrupted()) {
			snifferReader.interrupt();
		}
		if (vmcReader != null && !vmcReader.isInterrupted()) {
			vmcReader.interrupt();
		}
		
		// The readers were interrupted first, so if their next read fails on the closed port they
		// return without calling exit again.
		if (sPort != null && sPort.isOpen()) {
			sPort.closePort();
		}
		sPort = null;
		// The iterator sees every pack, including those whose delay has not expired, so nothing
		// captured is lost. The packs are sorted by DataPack's own ordering and parsed here in
		// that order.
		if (dataQueue != null) {
			Iterator<DataPack> iter = dataQueue.iterator();
			List<DataPack> lst = new ArrayList<DataPack>();
			while (iter.hasNext()) {
				lst.add(iter.next());
			}
			Collections.sort(lst);
			for (DataPack pack : lst) { 
				if (pack.hasState)
					Main.parse(pack.timestamp, pack.direction, pack.type, pack.data, pack.state);
				else
					Main.parse(pack.timestamp, pack.direction, pack.type, pack.data);
				Logger.log(3, "USBManager-MSG", "Parsed message timestamp: " + pack.timestamp);
				Main.updateTable();
			}
			dataQueue = null;
		} 

		Main.vmcDialog.chckbxActive.setSelected(false);
		Main.vmcDialog.chckbxActive.setEnabled(false);
		Main.vmcDialog.vmc.close();
		// With start false, parse and VMCReader ignore data lines until a new ACK arrives.
		start = false;
		
		// An unlicensed session leaves the Connect button disabled.
		if (!unlicensed) {
			Main.btnNewButton.setEnabled(true);
		}
		
		lastSelectedPort = null;
		
		Main.bottomLabel.setText("Disconnected");
		
		if (run != null) {
			run.run();
		}
		
	}
	
	/**
	 * Adds an outgoing RESET row to the table, timestamped in microseconds since Main.startTime
	 * ((nanoTime - startTime) / 1000), then queues the text command.
	 */
	public static void sendReset() {
		try {
			Main.parse((System.nanoTime()-Main.startTime)/1000, Message.DIR_OUT, Message.RESET, null);
			Main.updateTable();
			byte[] data = "R,RESET\n".getBytes("ASCII");
			sendRaw(data);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first two characters of the string form of data become the command and the rest a
	 * comma-separated addition. For example, a string "100203" is sent as "R,10,0203\n" and "08"
	 * as "R,08\n". That string must have at least two characters, since substring(0, 2) runs
	 * outside the try block.
	 */
	public static void send(byte[] data) {
		String str = Utils.byteArrayToStringNoSpace(data);
		String cmd = str.substring(0, 2);
		String addition = "";
		if (str.length() > 2) {
			addition = str.substring(2, str.length());
		}
		String toSend;
		if (addition.isEmpty()) {
			toSend = new String("R,"+cmd+"\n");
		} else {
			toSend = new String("R,"+cmd+","+addition+"\n");
		}
		
		try {
			Main.parse((System.nanoTime()-Main.startTime)/1000, Message.DIR_OUT, Message.NORM, data);
			Main.updateTable();
			byte[] dat = toSend.getBytes("ASCII");
			sendRaw(dat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues the bytes for the Writer and echoes each line to the console with a "> " prefix and
	 * carriage returns removed. Before any connection has created writeQueue, the offer throws and
	 * is caught, so nothing is sent or echoed.
	 */
	public static void sendRaw(byte[] data) {
		try {
			writeQueue.offer(data);
			String strSent = new String(data);
			strSent = strSent.replace("\r", "");
			for (String single : strSent.split("\n")) {
				ConsoleWindow.write("> " + single);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless the port is open; the command is queued from its own thread.
	 */
	public static void relayOn () {
		if (sPort == null || !sPort.isOpen()) return;
		
		new Thread ("Relay ON") {
			public void run () {
				try {
					sendRaw("L,1\n".getBytes("ASCII"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Mirror of relayOn with the off command.
	 */
	public static void relayOff () {
		if (sPort == null || !sPort.isOpen()) return;
		
		new Thread ("Relay OFF") {
			public void run () {
				try {
					sendRaw("L,0\n".getBytes("ASCII"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Drains writeQueue onto the port while sPort is non-null. A write result of -1 is taken as a
	 * lost device, so the Writer starts exit and ends.
	 */
	static class Writer extends Thread {
	    public Writer() {
	    	super ("SerialWriter");
	    }
	    public void run() {
	    	while(sPort != null) {
	    		try {
	    			// Waits at most serialCheckPeriod for data. With 1000 ms, an idle link gets
	    			// one newline per second as a liveness probe.
	    			byte[] toSend = writeQueue.poll(serialCheckPeriod, TimeUnit.MILLISECONDS);
	    			if (toSend == null) {
	    				Logger.log(4, "Checking if MDB-USB is alive!");
	    				int written = sPort.writeBytes(new byte[] {'\n'}, 1);
	    				if (written == -1) {
	    					exit(false, null);
	    					return;
	    				}
	    				// lastCheck records the time of the last successful write, whether probe
	    				// or data.
	    				lastCheck = System.currentTimeMillis();
	    				continue;
	    			}
	    			int written = sPort.writeBytes(toSend, toSend.length);
	    			if (written != -1) {
	    				Logger.log(4, "SerialManager-Write", "Written " + written + " bytes: " + (new String(toSend)));
	    				lastCheck = System.currentTimeMillis();
	    			} else {
	    				exit(false, null);
	    				return;
	    			}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}
	
	/**
	 * Device timestamp used as zero for the session; parse resets it when it sees a smaller value,
	 * and each connect sets it back to -1.
	 */
	static long firstTimestamp = -1;
	/**
	 * Polls dataQueue without blocking until interrupted or until the queue is nulled, and passes
	 * each expired pack to Main.parse, with its state when it has one.
	 */
	static class Parser extends Thread {
	    public Parser() {
	    	super("SerialParser");
	    }
	    public void run() {
	    	while(!Thread.interrupted()) {
	    		if (dataQueue == null) break;
	    		try {
	    			DataPack pack = dataQueue.poll();
	    			if (pack != null) {
	    				if (pack.hasState) {
	    					Main.parse(pack.timestamp, pack.direction, pack.type, pack.data, pack.state);
	    				} else {
	    					Main.parse(pack.timestamp, pack.direction, pack.type, pack.data);
	    				}
	    				Logger.log(3, "SerialManager-MSG", "Parsed message timestamp: " + pack.timestamp);
	    				
						Main.updateTable();
	    			}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}
	
	public static final String serialPortDesc = "MDB-USB";
	/**
	 * Idle milliseconds before the Writer sends its newline probe.
	 */
	public static final long serialCheckPeriod = 1000;

	public static long lastCheck = -1;
	/**
	 * True once an ACK line has arrived. The three-second watchdog fails the connection if it is
	 * still false.
	 */
	public static boolean start = false;

	
	public static final int writeTimeout = 500;
	
	/**
	 * Read timeout in milliseconds for semi-blocking reads. A read can return 0 bytes after it,
	 * which the readers skip.
	 */
	public static final int readTimeout = 10;
	
	/**
	 * Reads the port in master mode and splits the input into lines. It acts on "m,ACK", version
	 * and "p" lines on this thread instead of going through dataQueue.
	 */
	static class VMCReader extends Thread {
	    int bufferSize;
	    SerialPort sPort;
	    boolean interrupted = false;
	    byte[] buffer;
	    public VMCReader(SerialPort sPort, int bufferSize) {
	    	super("SerialVMCReader");
	    	this.bufferSize = bufferSize;
	    	this.sPort = sPort;
	    	buffer = new byte[bufferSize];
	    }
	    /**
	     * buff carries the unfinished tail of the previous read; sb builds the current line.
	     */
	    StringBuilder buff = new StringBuilder();
	    StringBuilder sb = new StringBuilder();

	    public void run() {
	    	int bytesRead;
	    	while(sPort != null && !isInterrupted()) {
				bytesRead = sPort.readBytes(buffer, buffer.length);
				// -1 means the read failed. An interrupted reader is being shut down by exitSync,
				// so it only returns.
				if (bytesRead == -1) {
					if (!isInterrupted())
						exit (false, null);
					return;
				}
				if (bytesRead == 0) continue;
				try {
					dataEventOccurred(buffer, bytesRead);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	    /**
	     * Line assembly example: a read of "p,AC" leaves "p,AC" in buff. A following read of
	     * "K\nv" rebuilds "p,ACK\nv", handles "p,ACK" and keeps "v" for later. Carriage returns
	     * are stripped first, so CRLF lines end at the newline.
	     */
	    public void dataEventOccurred( byte[] bytes, int length ) throws UnsupportedEncodingException {
			Logger.log (3, "SerialManager-VMC", length + " bytes received ");
		    String str = new String( bytes, 0, length, "ASCII" ).replace("\r", "");
		    buff.append(str);
		    char[] chars = buff.toString().toCharArray();
		    for ( char c : chars ) {
		      if ( c == '\n' ) {
		        String msg = sb.toString().trim();
		        Logger.log (3, "SerialManager-MSG", msg);
		        ConsoleWindow.write(msg);
		        
		        // The first ACK marks the session started, stops the watchdog, runs the connect
		        // callback once and records startTime only if unset.
		        if (msg.contains("m,ACK")) {
		        	start = true;
		        	if (responseChecker != null) {
		        		responseChecker.cancel(false);
		        	}
		        	responseChecker = null;
		        	if (responseOk != null) 
		        		responseOk.run();
		        	responseOk = null;
		        	if (startTime == -1) {
		        		startTime = System.currentTimeMillis();
		        	}
		        	Main.vmcDialog.chckbxActive.setEnabled(true);
		        } else if (msg.startsWith("v")) {
		        	// Expects at least three comma fields: tag, version and id. A version such as
		        	// "v1.2.3" becomes 123 for the comparison, and a currentFirmwareVersion of 0
		        	// turns the check off.
		        	String[] strs = msg.split(",");
		        	ver = strs[1];
		        	uid = strs[2];
		        	
		        	Main.bottomLabel.setText("Connected VER:" + ver + " ID:" + uid + " - NO LICENSE");
		        	try {
			        	int version = Integer.parseInt(ver.replace("v", "").replace(".", ""));
			        	if (Main.currentFirmwareVersion != 0 && version < Main.currentFirmwareVersion) {
			        		Main.bottomLabel.setText("Connected VER:" + ver + " ID:" + uid + " - NO LICENSE" + " - PLEASE UPDATE FIRMWARE");
			        		oldFirmware = true;
			        	}
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        	
		        	// A passing license check stops the five-minute auto-disconnect. A failing one
		        	// marks the session unlicensed and enables the license menu items.
		        	try {
		        		boolean licensed = License.check(uid);
		        		Main.setSavingEnabled(licensed);
		        		if (licensed) {
		        			timerFuture.cancel(false);
		        		}
		        		if (!licensed) {
		        			unlicensed = true;
			        		Main.mntmAutoLicense.setEnabled(true);
			        		Main.mntmNewMenuItem.setEnabled(true);
		        		}
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        } else if (msg.startsWith("p")) {
		        	// "p" lines count only after the ACK. The second field is ACK, NACK, RET or a
		        	// payload string; each is both added to the table and passed to
		        	// vmc.processCommand.
		        	if (start) {
	        			String[] cmd = msg.split(",");
	        			if (cmd.length > 1 && cmd[1] != null) {
	        				String cmd1 = cmd[1];
	        				long timestamp = (System.nanoTime() - Main.startTime)/1000;
	        				
	        				if (cmd1.equals("ACK")) {
	        					Main.parse(timestamp, Message.DIR_IN, Message.ACK, null);
	        					try {
	        						Main.vmcDialog.vmc.processCommand(Message.ACK, null);
	        					} catch (Exception e) {
	        						e.printStackTrace();
	        					}
	        				} else if (cmd1.equals("NACK")) {
	        					Main.parse(timestamp, Message.DIR_IN, Message.NAK, null);
	        					try {
	        						Main.vmcDialog.vmc.processCommand(Message.NAK, null);
	        					} catch (Exception e) {
	        						e.printStackTrace();
	        					}
	        				} else if (cmd1.equals("RET")) {
	        					Main.parse(timestamp, Message.DIR_IN, Message.RET, null);
	        					try {
	        						Main.vmcDialog.vmc.processCommand(Message.RET, null);
	        					} catch (Exception e) {
	        						e.printStackTrace();
	        					}
	        				} else { 
	        					//Command!
	        					byte[] dat = Utils.hexStringToByteArray(cmd1);
	        					Main.parse(timestamp, Message.DIR_IN, Message.NORM, dat);
	        					try {
	        						Main.vmcDialog.vmc.processCommand(Message.NORM, dat);
	        					} catch (Exception e) {
	        						e.printStackTrace();
	        					}
	        				}
	        				Main.updateTable();
	        			}
		        	}
		        }
		        sb.setLength( 0 );
		      } else {
		        sb.append( c );
		      }
		    }
		    // After the loop, sb holds only the unfinished tail, so it moves into buff for the
		    // next read.
		    buff.setLength(0);
		    buff.append(sb.toString());
		    sb.setLength(0);
	    }
	  }
	
	/**
	 * Sniffer-mode reader with the same line assembly as VMCReader, but each complete line goes to
	 * parse, which only queues packs for the Parser thread.
	 */
	static class Reader extends Thread {
	    int bufferSize;
	    SerialPort sPort;
	    boolean interrupted = false;
	    byte[] buffer;
	    public Reader(SerialPort sPort, int bufferSize) {
	    	super("SerialReader");
	    	this.bufferSize = bufferSize;
	    	this.sPort = sPort;
	    	buffer = new byte[bufferSize];
	    }
	    
	    StringBuilder buff = new StringBuilder();
	    StringBuilder sb = new StringBuilder();

	    public void run() {
	    	int bytesRead;
	    	while(sPort != null && !isInterrupted()) {
				bytesRead = sPort.readBytes(buffer, buffer.length);
				if (bytesRead == -1) {
					Logger.log(4, "SerialReader", "bytesRead=-1");
					if (!isInterrupted())
						exit (false, null);
					return;
				}
				if (bytesRead == 0) continue;
				try {
					dataEventOccurred(buffer, bytesRead);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	Logger.log(4, "SerialReader", "Ending....");
	    }
	    public void dataEventOccurred( byte[] bytes, int length ) {
	      try {
			Logger.log (3, "SerialManager-Sniffer", length + " bytes received " + bytes.length);
			String str = new String( bytes, 0, length, "ASCII" ).replace("\r", "");
			buff.append(str);
		    char[] chars = buff.toString().toCharArray();
		    for ( char c : chars ) {
		      if ( c == '\n' ) {
		        String msg = sb.toString().trim();
		        Logger.log (3, "USBManager-MSG", msg);
		        SerialCommunicationManager.parse(msg);
		        ConsoleWindow.write(msg);
		        sb.setLength( 0 );
		      } else {
		        sb.append( c );
		      }
		    }
		    buff.setLength(0);
		    buff.append(sb.toString());
		    sb.setLength(0);
	      } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
	      }
	    }

	  }

	/**
	 * Each old thread is interrupted and joined before its replacement starts, so two readers
	 * never read the port at once. The fresh dataQueue is made before the new Parser starts, since
	 * a Parser exits at once on a null queue. success runs once the setup commands are queued, not
	 * when the device answers. Any exception reports ERR_CANNOT_OPEN.
	 */
	public static void modeSet(Runnable success, USBManagerHighLevel.ConnectionCallback failed) {
		try {
			if (Main.mode == 0) {
				if (vmcReader != null && !vmcReader.isInterrupted()) {
					vmcReader.interrupt();
					vmcReader.join();
				}
				dataQueue = new DelayQueue<DataPack>();
				if (parser != null && !parser.isInterrupted()) { 
					parser.interrupt();
					parser.join();
				}
				parser = new Parser();
				parser.start();
				if (snifferReader != null && !snifferReader.isInterrupted()) {
					snifferReader.interrupt();
					snifferReader.join();
				}
				snifferReader = new Reader(sPort, SerialCommunicationManager.bufferSize);
				snifferReader.start();
				
				//Sniffer Mode, check version, disable master mode
				SerialCommunicationManager.sendRaw("M,0\nC,0\nD,0\nS,0\nV\nX,1\n".getBytes("ASCII"));
				Logger.log (3, "SNIFFER MODE Serial transfer success!");
			} else {
				Logger.log (4, "Serial", "Parser interrupted? " + (parser == null ? "NULL" : parser.isInterrupted()));
				Logger.log (4, "Serial", "SnifferReader interrupted? " + (snifferReader == null ? "NULL" : snifferReader.isInterrupted()));
				if (parser != null && !parser.isInterrupted()) { 
					parser.interrupt();
					Logger.log (4, "Serial", "Thread interrupted, join");
					parser.join();
					Logger.log (4, "Serial", "After join");
				}
				if (snifferReader != null && !snifferReader.isInterrupted()) {
					snifferReader.interrupt();
					Logger.log (4, "Serial", "Thread interrupted reader, join");
					snifferReader.join();
					Logger.log (4, "Serial", "After reader join");
				}
				dataQueue = new DelayQueue<DataPack>();
				if (vmcReader != null && !vmcReader.isInterrupted()) {
					vmcReader.interrupt();
					vmcReader.join();
				}
				vmcReader = new VMCReader(sPort, SerialCommunicationManager.bufferSize);
				vmcReader.start();
				SerialCommunicationManager.sendRaw("S,0\nV\nX,0\nC,0\nD,0\nM,1\n".getBytes("ASCII"));
				Logger.log (3, "MASTER MODE Serial transfer success!");
			}
			if (success != null)
				success.run();
		} catch (Exception e) {
			e.printStackTrace();
			if (failed != null)
				failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
		}
	}

	/**
	 * Version and id taken from the last version line received.
	 */
	static String uid;
	static String ver;

	
	/**
	 * responseChecker is the three-second watchdog; responseOk is the connect callback, run on the
	 * first ACK and then cleared.
	 */
	static ScheduledFuture<?> responseChecker = null;
	static Runnable responseOk = null;

	/**
	 * Returns at once; opening the port and setup happen on a new thread.
	 */
	public static void connect (SerialPort port, Runnable complete, USBManagerHighLevel.ConnectionCallback failed) {
		new ConnectionRunner("Serial connection runner", port, failed, complete).start();
	}
	
	/**
	 * Sniffer line format: "x,<state>,<timestamp>,<fields...>", with fields from index 3 holding
	 * direction and command. Any exception, such as a bad number or a missing field, drops the
	 * line silently through the outer catch.
	 */
	static void parse(String txt) {
		try {
		// Handled before the start check, since this line is what sets start.
		if (txt.contains("x,ACK")) {
        	start = true;
        	if (responseChecker != null) {
        		responseChecker.cancel(false);
        	}
        	responseChecker = null;
        	if (responseOk != null) 
        		responseOk.run();
        	responseOk = null;
        	if (startTime == -1) {
        		startTime = System.currentTimeMillis();
        	}
        	return;
        } else if (txt.startsWith("v")) {
        	String[] strs = txt.split(",");
        	ver = strs[1];
        	uid = strs[2];
        	Main.bottomLabel.setText("Connected VER:" + ver + " ID:" + uid + " - NO LICENSE");
        	try {
	        	int version = Integer.parseInt(ver.replace("v", "").replace(".", ""));
	        	if (Main.currentFirmwareVersion != 0 && version < Main.currentFirmwareVersion) {
	        		Main.bottomLabel.setText("Connected VER:" + ver + " ID:" + uid + " - NO LICENSE" + " - PLEASE UPDATE FIRMWARE");
	        		oldFirmware = true;
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        	boolean licensed = License.check(uid);
    		Main.setSavingEnabled(licensed);
    		if (licensed) {
    			timerFuture.cancel(false);
    		}
    		if (!licensed) {
    			unlicensed = true;
        		Main.mntmAutoLicense.setEnabled(true);
        		Main.mntmNewMenuItem.setEnabled(true);
    		}
        	return;
        }
        if (start) {
	        String[] arr = txt.split(",");
	
			if (arr.length < 4) return;
			if (!arr[0].equals("x")) {
			return;
			}
			
			// The device value is multiplied by 100 and rebased on firstTimestamp. For example, a
			// first value of 50 gives base 5000 and time 0, and a later 52 gives 200.
			long timestamp = Long.parseLong(arr[2]) * 100;
			if (firstTimestamp == -1 || timestamp-firstTimestamp < 0) {
				firstTimestamp = timestamp;
			}
			timestamp -= firstTimestamp;
			
			// Shared with DataPack, pairing the latest device time with local nanoTime.
			DataPack.lastMessageTimestamp = timestamp;
			DataPack.lastMessageInternalTimestamp = System.nanoTime();
	
			String[] cmdArr = new String[arr.length-3];
			System.arraycopy(arr, 3, cmdArr, 0, arr.length-3);
	
			byte direction = -1;
			byte state = 0x00;
			boolean hasState = false;
			String cmd1;
			
			boolean newFirmware = false;
			
			// In the older layout, "p" (in) or "r" (out) precedes the command. In the newer layout
			// the command comes first and the direction is taken from the state byte, so a state
			// of "80" means in and "00" means out.
			if (cmdArr[0].equals("p") || cmdArr[0].equals("r")) {
				if (cmdArr.length < 2) {
					return;
				}
				
				if (cmdArr[0].equals("p")) {
					direction = Message.DIR_IN;
				}
				if (cmdArr[0].equals("r")) {
					direction = Message.DIR_OUT;
				}
				state = (Utils.hexStringToByteArray(arr[1], 1))[0];
				hasState = true;
				cmd1 = cmdArr[1];
			} else {
				if (cmdArr.length < 1) {
					return;
				}
				newFirmware = true;
				state = (Utils.hexStringToByteArray(arr[1], 1))[0];
				hasState = true;
				
				// Newer firmware encodes the direction in the top bit of the state byte
				if (((state >> 7) & 1) == 1) {
					direction = Message.DIR_IN;
				} else {
					direction = Message.DIR_OUT;
				}
				
				cmd1 = cmdArr[0];
			}
	
			if (direction == -1) return;
	
			if (direction == Message.DIR_IN) {
				if (cmd1.equals("ACK")) {
					dataQueue.offer(new DataPack(Message.DIR_IN, Message.ACK, timestamp, null, state, hasState));
				} else if (cmd1.equals("NACK")) {
					dataQueue.offer(new DataPack(Message.DIR_IN, Message.NAK, timestamp, null, state, hasState));
				} else if (cmd1.equals("RET")) {
					dataQueue.offer(new DataPack(Message.DIR_IN, Message.RET, timestamp, null, state, hasState));
				} else if (cmd1.equals("RESET")) {
					dataQueue.offer(new DataPack(Message.DIR_IN, Message.RESET, timestamp, null, state, hasState));
				} else { 
					//Command!
					byte[] data = Utils.hexStringToByteArray(cmd1);
					dataQueue.offer(new DataPack(Message.DIR_IN, Message.NORM, timestamp, data, state, hasState));
				}
			} else if (direction == Message.DIR_OUT) {
				if (cmd1.equals("ACK")) {
					dataQueue.offer(new DataPack(Message.DIR_OUT, Message.ACK, timestamp, null, state, hasState));
				} else if (cmd1.equals("NACK")) {
					dataQueue.offer(new DataPack(Message.DIR_OUT, Message.NAK, timestamp, null, state, hasState));
				} else if (cmd1.equals("RET")) {
					dataQueue.offer(new DataPack(Message.DIR_OUT, Message.RET, timestamp, null, state, hasState));
				} else if (cmd1.equals("RESET")) {
					dataQueue.offer(new DataPack(Message.DIR_OUT, Message.RESET, timestamp, null, state, hasState));
				} else { 
					// An outgoing payload can span two fields, which are joined before conversion.
					// In the newer layout, "x,00,12,10,0203" gives cmd1 "10" and cmd2 "0203",
					// converted together as "100203".
					String cmd2 = null;
					if (newFirmware) {
						if (cmdArr.length > 1)
							cmd2 = cmdArr[1];
					} else {
						if (cmdArr.length > 2)
							cmd2 = cmdArr[2];
					}
					
					if (cmd2 != null) {
						//Command!
						byte[] data = Utils.hexStringToByteArray(cmd1+cmd2);
						dataQueue.offer(new DataPack(Message.DIR_OUT, Message.NORM, timestamp, data, state, hasState));
					} else {
						//Command!
						byte[] data = Utils.hexStringToByteArray(cmd1);
						dataQueue.offer(new DataPack(Message.DIR_OUT, Message.NORM, timestamp, data, state, hasState));
					}
				}
			}
        }
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Opens and configures the port, then sets up a new writer, the timers and session state. The
	 * state is reset before modeSet starts the readers, so they see start false and the new
	 * responseOk before any ACK can arrive.
	 */
	static class ConnectionRunner extends Thread {

		private final SerialPort port;
		private final USBManagerHighLevel.ConnectionCallback failed;
		private final Runnable complete;

		ConnectionRunner(String name, SerialPort port, USBManagerHighLevel.ConnectionCallback failed,
				Runnable complete) {
			super(name);
			this.port = port;
			this.failed = failed;
			this.complete = complete;
		}

		@Override
		public void run() {
			SerialCommunicationManager.sPort = this.port;
			// failed gets ERR_CANNOT_OPEN when no port was given or openPort fails.
			if (SerialCommunicationManager.sPort == null || !SerialCommunicationManager.sPort.openPort()) {

				if (failed != null)
					failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
			} else {
				SerialCommunicationManager.sPort.setBaudRate(115200);
				SerialCommunicationManager.sPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, SerialCommunicationManager.readTimeout, SerialCommunicationManager.writeTimeout);
				SerialCommunicationManager.writeQueue = new LinkedTransferQueue<>();
				// Any earlier Writer is interrupted before the new one starts on the new
				// writeQueue.
				if (SerialCommunicationManager.writer != null && (!SerialCommunicationManager.writer.isInterrupted())) {
					try {
						SerialCommunicationManager.writer.interrupt();
					} catch (Exception e) {
					}
				}
				SerialCommunicationManager.writer = new SerialCommunicationManager.Writer();
				SerialCommunicationManager.writer.start();
				// Only a passing license check or a disconnect cancels this, so an unlicensed
				// session is closed after five minutes.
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
				// If no ACK has set start within three seconds, the callbacks are cleared and
				// failed gets ERR_NOT_RESPONDING.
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
}
