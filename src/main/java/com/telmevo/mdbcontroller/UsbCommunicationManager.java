/*
 * Manages a USB link to a board that exchanges newline-terminated ASCII commands and replies, in a
 * sniffer mode (Main.mode 0) and a VMC mode (Main.mode 1). start opens bulk pipes on the interface
 * held in iface, attaches Reader or VMCReader listeners that split incoming bytes into lines,
 * sends a batch of mode commands, and arms a timeout that fails the connection unless an ACK line
 * arrives. In sniffer mode, parse turns each line into a DataPack on a shared DelayQueue, and the
 * Parser thread drains that queue into Main's table. In VMC mode, VMCReader handles lines itself
 * and forwards them to the VMC dialog. All state is static and shared by the UI thread, USB
 * listener threads, timer tasks and Parser; exitSync tears it down and sets mode to -1, so the
 * next start reopens everything.
 */
package com.telmevo.mdbcontroller;

import com.telmevo.mdbcontroller.console.ConsoleWindow;
import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.DataPack;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.UsbPort;
import javax.usb.event.UsbDeviceListener;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;

public class UsbCommunicationManager {

    /**
     * Milliseconds start waits for the ACK line before reporting ERR_NOT_RESPONDING through the
     * failure callback.
     */
    final static long responseTimeout = 3000L;
    /**
     * Size in bytes of each reader's receive buffer, and so the most bytes one data event can
     * carry.
     */
    final static int bufferSize = 1024;
    /**
     * Set when License.check rejects the reported board ID; exitSync then disables connecting
     * unless keepConnection is true, and it leaves the connect button disabled.
     */
    static boolean unlicensed = false;
    /**
     * Selects the command dialect and the line format. When true, start and the relay methods send
     * the numbered command set, endpoint 0x82 is never opened, and parse expects comma-separated
     * lines that begin with "x".
     */
    static boolean cdc = false;
    static final short vendorId = 0x16D0;	// Vendor ID
	static final short productId = 0x0BD7;   // Product ID
    final static short vendorIdDfu = (short) 0x0483;
    final static short productIdDfu = (short) 0xDF11;
    static UsbDevice dev;
	static UsbDeviceListener listener;
    static UsbConfiguration config;
    static UsbInterface iface;
    public static boolean connected;
    /**
     * Set when the reported version number is below Main.currentFirmwareVersion; cleared only by a
     * start from the disconnected state.
     */
    public static boolean oldFirmware = false;
    /**
     * Base that parse subtracts from every sniffed timestamp, already scaled by 100; -1 makes the
     * next data line set it. Every start resets it, including a mode switch.
     */
    public static long firstTimestamp = -1;
    /**
     * Wall-clock milliseconds of the first ACK. It is set once and cleared only by a start from
     * the disconnected state, so a mode switch keeps it.
     */
    public static long startTime = -1;
    public static String lastSelectedChain = null;
    static Reader readerIn;
    static Reader readerOut;
    static Parser parser;
    static String uid; // ID of the connected board
    static String ver; // Firmware version reported by the board
    /**
     * Holds parsed sniffer packets until their delay expires. It is null outside sniffer sessions,
     * and that null also ends the Parser loop.
     */
    static DelayQueue<DataPack> dataQueue = null;
	/**
	 * Five-minute automatic disconnect armed by start; the version handlers cancel it when the
	 * license check succeeds.
	 */
	static ScheduledFuture timerFuture;
    /**
     * Endpoint 0x81 and its pipe feed readerOut in both modes; endpoint 0x82 and its pipe feed
     * readerIn and are opened only when cdc is false.
     */
    static UsbEndpoint in1e;
	static UsbPipe in1p;
    static UsbEndpoint in2e;
	static UsbPipe in2p;
    /**
     * Main.mode value of the last successful start, or -1 when disconnected. start compares it
     * with Main.mode to choose between opening fresh pipes and reusing open ones for a mode
     * switch.
     */
    static byte mode = -1;
    
    /**
     * The default run ignores the result; callers override it to react to success or failure.
     */
    public static class Callback{
        public void run(boolean success){}
    }

    /**
     * Depth-first walk of the hub tree that returns every attached device whose descriptor matches
     * both IDs, in discovery order, or an empty list.
     */
    public static List<UsbDevice> findDevice(UsbHub hub, short vendorId, short productId) {
    	List<UsbDevice> foundDevices = new ArrayList<UsbDevice>();
    	List<UsbDevice> devices = hub.getAttachedUsbDevices();
    	for (UsbDevice device: devices) {
    		UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
	    	if (desc.idVendor() == vendorId && desc.idProduct() == productId) {
                foundDevices.add(device);
	    	}
	    	// A hub is searched whether or not it matched itself, so a matching hub and matching
	    	// devices behind it all end up in the list.
	    	if(device.isUsbHub()){
	    		List<UsbDevice> deviceL = findDevice((UsbHub) device, vendorId, productId);
	    		if(!deviceL.isEmpty())
	    			foundDevices.addAll(deviceL);
	    	}
	    }
    	
    	return foundDevices;
    }

    /**
     * Asynchronous disconnect that honours the unlicensed lock and runs nothing afterwards.
     */
    public static void exit(){
    	exit(false,null);
    }
    
    /**
     * Runs on the calling thread and blocks until teardown is complete. Waiting packets are
     * flushed to the table before the pipes close. The optional run task is called last, after the
     * UI shows "Disconnected".
     */
    public static void exitSync(boolean keepConnection, final Runnable run){
    	Main.bottomLabel.setText(null);
		Main.bottomLabel.setText("Disconnecting...");
		Main.mntmRelayOff.setEnabled(false);
		Main.mntmRelayOn.setEnabled(false);
		Main.btnNewButton.setText("Connect");

		// Clearing responseOk and cancelling responseChecker first means a late ACK finds no
		// success callback, and the pending timeout cannot report failure for a session being
		// closed.
		if(responseOk != null)
			responseOk = null;
		if(responseChecker != null)
			responseChecker.cancel(false);
		
		if(unlicensed && !keepConnection)
			Main.disableConnection();
    	
    	if(timerFuture != null && (!timerFuture.isCancelled() || !timerFuture.isDone()))
    		timerFuture.cancel(false);
    	

        // Each reader is detached and its pipe closed, so no more data events can add to dataQueue
        // while it is drained below.
        if(readerIn != null) {
            Logger.log(4, "UsbManagerHighLevel", "Interrupting reader IN");
            readerIn.interrupt();
        }

        if(readerOut != null) {
            Logger.log(4, "UsbManagerHighLevel", "Interrupting reader OUT");
            readerOut.interrupt();
        }
        if(parser != null && parser.isAlive())
        	parser.interrupt();
        
        // Packets still waiting on their delay are sent to Main in DataPack's natural order
        // instead of being lost. Setting the queue to null afterwards also makes a running Parser
        // return at its next loop check.
        if(dataQueue != null){
        	Iterator<DataPack> iter = dataQueue.iterator();
        	List<DataPack> lst = new ArrayList<DataPack>();
        	while(iter.hasNext()){
        		lst.add(iter.next());
        	}
        	Collections.sort(lst);
        	for(DataPack pack : lst){
        		if(pack.hasState)
        			Main.parse(pack.timestamp,pack.direction,pack.type, pack.data, pack.state);
        		else
        			Main.parse(pack.timestamp,pack.direction,pack.type, pack.data);
                Logger.log(3, "USBManager-MSG", "Parsed message timestamp: "+pack.timestamp);
                Main.updateTable();
        	}
        	dataQueue = null;
        }
        
    	// Pending writes are aborted before the out pipe is closed.
    	if(out != null && out.isOpen()){
			try {
                Logger.log(4, "UsbManagerHighLevel", "Closing pipe");
				out.abortAllSubmissions();
				out.close();
			} catch (UsbNotActiveException | UsbNotOpenException | UsbDisconnectedException | UsbException e) {
				e.printStackTrace();
			}
		}
    	if(parser != null)
    		parser.interrupt();
    	// The interface is released only after the steps above have closed its pipes.
    	if(iface != null && iface.isClaimed()){
			try {
                Logger.log(4, "UsbManagerHighLevel", "Releasing interface");
                iface.release();
			} catch (UsbNotActiveException | UsbDisconnectedException | UsbException e) {
				e.printStackTrace();
			}
		}
		connected = false;
		Main.vmcDialog.chckbxActive.setSelected(false);
		Main.vmcDialog.chckbxActive.setEnabled(false);
		Main.vmcDialog.vmc.close();

		// Makes send and sendReset refuse, and parse ignore data lines, until a new ACK arrives.
		start = false;
		
        // Unregister the disconnect handler
        if (listener != null && dev != null)
        	dev.removeUsbDeviceListener(listener);
        if(!unlicensed)
        	Main.btnNewButton.setEnabled(true);
        lastSelectedChain = null;
    	Main.bottomLabel.setText("Disconnected");
    	// Forces the next start to reopen all pipes and arm a new five-minute timer.
    	mode = -1;
        // Run any functions scheduled to run after disconnect
        if(run != null)
        	run.run();
    }
    
    /**
     * Disables the connect and license controls at once on the caller's thread. The actual
     * teardown runs on a separate thread, so the UI is not blocked by USB calls.
     */
    public static void exit(boolean keepConnection, final Runnable run){
    	Main.btnNewButton.setEnabled(false);
		Main.mntmAutoLicense.setEnabled(false);
		Main.mntmNewMenuItem.setEnabled(false);
    	new Thread("USB Conn closer"){
    		@Override
    		public void run(){
    			exitSync(keepConnection, run);
    		}
    	}.start();
    }
    static ScheduledFuture<?> responseChecker = null;
    static Runnable responseOk = null;
    static UsbPipe out;

    /**
     * Opens or switches the session to Main.mode. complete runs from a reader thread when the ACK
     * line arrives. failed gets ERR_NOT_RESPONDING after responseTimeout without an ACK, or
     * ERR_CANNOT_OPEN if any step throws.
     */
    public static void start(final Runnable complete, final USBManagerHighLevel.ConnectionCallback failed){
		try {
            // Only a start from the disconnected state arms the automatic disconnect and resets
            // oldFirmware and startTime.
            if (mode==-1) {
                timerFuture = Main.timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        exit();
                    }
                }, 5, TimeUnit.MINUTES);
                oldFirmware = false;
                startTime=-1;
            }

            firstTimestamp = -1;

            if (Main.mode == 0) {
                // When the previous mode was not VMC, out is opened on endpoint 0x01 and in1 on
                // 0x81, and both readers are created fresh.
                if (mode!=1) {
                    dataQueue =  new DelayQueue<DataPack>();

                    final UsbEndpoint endpoint = iface.getUsbEndpoint((byte) 0x01);
                    final UsbPipe pipe = endpoint.getUsbPipe();

                    pipe.open();
                    out = pipe;

                    // Cleared before the command batch so that only an ACK to this batch marks the
                    // session started.
                    start = false;

                    in1e = iface.getUsbEndpoint((byte) 0x81);
                    in1p = in1e.getUsbPipe();
                    in1p.open();
                    if(readerOut != null && !readerOut.interrupted)
                    	readerOut.interrupt();
                    readerOut = new Reader(in1p, bufferSize, 1000L);
                    in1p.addUsbPipeListener(readerOut);

                    if(!cdc) {
                        in2e = iface.getUsbEndpoint((byte) 0x82);
                        in2p = in2e.getUsbPipe();
                        in2p.open();
                        if(readerIn != null && !readerIn.interrupted)
                        	readerIn.interrupt();
                        readerIn = new Reader(in2p, bufferSize, 1000L);
                        in2p.addUsbPipeListener(readerIn);
                    }
                    // A new Parser is started for each new dataQueue; the old one is interrupted
                    // first so two threads never take from the queue.
                    if(parser != null && parser.isAlive())
                    	parser.interrupt();
                    
                    parser = new Parser();
                    parser.start();

                    int sent;

                    // Both dialects send the whole batch in one synchronous write and echo each
                    // command to the console with a "> " prefix.
                    if (cdc) {
                        sent = pipe.syncSubmit("M,0\nS,0\nV\nC,0\nD,0\nX,1\n".getBytes("ASCII"));
                        for (String single : "M,0\nS,0\nV\nC,0\nD,0\nX,1\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    } else {
                        sent = pipe.syncSubmit("M,DEFAULT\nV\nM,SNIFF\n".getBytes("ASCII"));
                        for (String single : "M,DEFAULT\nV\nM,SNIFF\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    }
                    Logger.log(3, "USBManager", "SNIFFER MODE Transfer success! Bytes sent: " + sent);
                    connected = true;
                } else {
                    // Switching from VMC mode: out and in1p are still open and reused. The old
                    // VMCReader is detached without closing in1p, and in2 is opened because VMC
                    // mode leaves it closed.
                    dataQueue =  new DelayQueue<DataPack>();

                    start = false;
                    if(readerOut != null && !readerOut.interrupted)
                    	readerOut.interrupt(false);
                    readerOut = new Reader(in1p, bufferSize, 1000L);
                    in1p.addUsbPipeListener(readerOut);

                    if(!cdc) {
                        in2e = iface.getUsbEndpoint((byte) 0x82);
                        in2p = in2e.getUsbPipe();
                        in2p.open();
                        if (readerIn != null && !readerIn.interrupted)
                            readerIn.interrupt(false);
                        readerIn = new Reader(in2p, bufferSize, 1000L);
                        in2p.addUsbPipeListener(readerIn);
                    }
                    if(parser != null && parser.isAlive())
                    	parser.interrupt();
                    
                    parser = new Parser();
                    parser.start();
                    
                    int sent;
                    if (cdc) {
                        sent = out.syncSubmit("M,0\nS,0\nV\nC,0\nD,0\nX,1\n".getBytes("ASCII"));
                        for (String single : "M,0\nS,0\nV\nC,0\nD,0\nX,1\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    } else {
                        sent = out.syncSubmit("M,DEFAULT\nV\nM,SNIFF\n".getBytes("ASCII"));
                        for (String single : "M,DEFAULT\nV\nM,SNIFF\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    }
                    Logger.log(3, "USBManager", "SNIFFER MODE Transfer success! Bytes sent: " + sent);
                    connected = true;
                }

				// complete stays pending until an ACK handler runs it and clears it, so it runs at
				// most once per start.
				responseOk = complete;
				
				responseChecker = Main.timer.schedule(new Runnable(){

					@Override
					public void run() {
						// The ACK handlers set start and cancel this task; checking start here
						// still covers an ACK that lands just as the task begins.
						if(!start){
							responseChecker = null;
							responseOk = null;
							if(failed != null)
								failed.run(USBManagerHighLevel.ERR_NOT_RESPONDING);
						}							
					}
					
				}, responseTimeout, TimeUnit.MILLISECONDS);
            } else if(Main.mode == 1) {
        		// VMC mode with no previous sniffer session: only out and in1 are opened. No queue
        		// or Parser is created, because VMCReader handles each line directly.
        		if (mode!=0) {
        			final UsbEndpoint endpoint = iface.getUsbEndpoint((byte) 0x01);
        			final UsbPipe pipe = endpoint.getUsbPipe();

        			pipe.open();
        			out = pipe;

        			start = false;

        			in1e = iface.getUsbEndpoint((byte) 0x81);
        			in1p = in1e.getUsbPipe();
        			in1p.open();

        			if(readerOut != null && !readerOut.interrupted)
        				readerOut.interrupt();		
					
					readerOut = new VMCReader(in1p, bufferSize, 1000L);
					in1p.addUsbPipeListener(readerOut);

					int sent;
					if (cdc) {
                        sent = pipe.syncSubmit("X,0\nS,0\nV\nC,0\nD,0\nM,1\n".getBytes("ASCII"));
                        for (String single : "X,0\nS,0\nV\nC,0\nD,0\nM,1\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    } else {
                        sent = pipe.syncSubmit("M,DEFAULT\nV\nM,ON\n".getBytes("ASCII"));
                        for (String single : "M,DEFAULT\nV\nM,ON\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    }
					Logger.log(3, "USBManager", "VMC MODE Transfer success! Bytes sent: " + sent);
					connected = true;
				} else {
					// Switching from sniffer mode: readerIn is interrupted with its pipe closed,
					// in1p and out are kept, and readerOut is swapped for a VMCReader without
					// closing in1p.
					start = false;
					if(!cdc){
                        if (readerIn != null && !readerIn.interrupted)
                            readerIn.interrupt();
        			}

        			if(readerOut != null && !readerOut.interrupted)
        				readerOut.interrupt(false);
					
					readerOut = new VMCReader(in1p, bufferSize, 1000L);
					in1p.addUsbPipeListener(readerOut);

					int sent;
					if (cdc) {
                        sent = out.syncSubmit("X,0\nS,0\nV\nC,0\nD,0\nM,1\n".getBytes("ASCII"));
                        for (String single : "X,0\nS,0\nV\nC,0\nD,0\nM,1\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    } else {
                        sent = out.syncSubmit("M,DEFAULT\nV\nM,ON\n".getBytes("ASCII"));
                        for (String single : "M,DEFAULT\nV\nM,ON\n".split("\n"))
                            ConsoleWindow.write("> " + single);
                    }
					Logger.log(3, "USBManager", "VMC MODE Transfer success! Bytes sent: " + sent);

					connected = true;
				}


				responseOk = complete;
				
				responseChecker = Main.timer.schedule(new Runnable(){

					@Override
					public void run() {
						if(!start){
							responseChecker = null;
							responseOk = null;
							if(failed != null)
								failed.run(USBManagerHighLevel.ERR_NOT_RESPONDING);
						}							
					}
					
				}, responseTimeout, TimeUnit.MILLISECONDS);
			}
        	// Reached only when no step threw, so mode reflects a session whose pipes are open.
        	mode = Main.mode;
		} catch (Exception e) {
			e.printStackTrace();
			exitSync(true, null);
			if(failed != null)
				failed.run(USBManagerHighLevel.ERR_CANNOT_OPEN);
		}
    }
    
    /**
     * Refuses before the ACK or when out is closed. The reset is added to the table before the
     * write. Its timestamp is microseconds since Main.startTime, which is Main's field, not this
     * class's startTime.
     */
    public static boolean sendReset(){
		if(out == null || !out.isOpen() || !start)
			return false;
    	try {
    		Main.parse((System.nanoTime() - Main.startTime) / 1000, Message.DIR_OUT, Message.RESET, null);
    		Main.updateTable();
			int sent = out.syncSubmit(("R,RESET\n").getBytes("ASCII"));
			Logger.log(3, "USBManager", "VMC MODE Transfer success (R,RESET)! Bytes sent: "+sent);
		} catch (UsbNotActiveException | UsbNotOpenException | IllegalArgumentException | UsbDisconnectedException
				| UnsupportedEncodingException | UsbException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    
    /**
     * Wraps a frame as a text command. The bytes become a hex string: the first two characters are
     * the command and the rest are an optional addition. For the string "0A12", cmd is "0A",
     * addition is "12", and "R,0A,12\n" is sent; a one-byte "0A" gives "R,0A\n". The frame is
     * added to the table before the write.
     */
    public static boolean send(byte[] data){
		if(out == null || !out.isOpen() || !start)
			return false;
		String str = Utils.byteArrayToStringNoSpace(data);
		String cmd = str.substring(0,2);
        String addition = "";
        if (str.length()>2)
            addition = str.substring(2,str.length());
        String toSend;
        if (addition.isEmpty())
        	toSend = new String("R," + cmd + "\n");
        else
        	toSend = new String("R," + cmd + "," + addition + "\n");
    	try {
    		Main.parse((System.nanoTime() - Main.startTime) / 1000, Message.DIR_OUT, Message.NORM, data);
    		Main.updateTable();
			int sent = out.syncSubmit(toSend.getBytes("ASCII"));
			Logger.log(3, "USBManager", "VMC MODE Transfer success (" + toSend + ")! Bytes sent: "+sent);
			
			toSend.replace("\r", "");
			
			for(String single : toSend.split("\n"))
				ConsoleWindow.write("> " + single);
			
		} catch (UsbNotActiveException | UsbNotOpenException | IllegalArgumentException | UsbDisconnectedException
				| UnsupportedEncodingException | UsbException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    
    /**
     * Writes bytes as given, with no ACK or open check. Carriage returns are stripped only from
     * the console echo, not from the data sent.
     */
    public static boolean sendRaw(byte[] data){
    	try {
			int sent = out.syncSubmit(data);
			Logger.log(3, "USBManager", "VMC MODE Transfer success (" + new String(data) + ")! Bytes sent: "+sent);
			
			String strSent = new String(data);
			strSent = strSent.replace("\r", "");
			
			for(String single : strSent.split("\n"))
				ConsoleWindow.write("> " + single);
			
			return true;
		} catch (UsbNotActiveException | UsbNotOpenException | IllegalArgumentException | UsbDisconnectedException
				| UsbException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * Sends from a background thread so the caller does not wait on the synchronous write. The cdc
     * dialect uses "L,1", the other "S,1".
     */
    public static void relayOn(){
    	if(!connected)
    		return;
    	new Thread("Relay ON"){

			@Override
			public void run() {
				if (cdc) {
                    sendRaw("L,1\n".getBytes());
                } else {
                    sendRaw("S,1\n".getBytes());
                }
			}
    		
    	}.start();
    }
    
    public static void relayOff(){
    	if(!connected)
    		return;
    	new Thread("Relay OFF"){

			@Override
			public void run() {
				if (cdc) {
                    sendRaw("L,0\n".getBytes());
                } else {
                    sendRaw("S,0\n".getBytes());
                }
			}
    		
    	}.start();
    }

    /**
     * Line handler for VMC mode. Instead of queueing packets, it marks the session started,
     * records version and license details, and passes each "p" line straight to Main's table and
     * to the VMC dialog.
     */
    static class VMCReader extends Reader{

		public VMCReader(UsbPipe pipe, int bufferSize, long timeout) {
			super(pipe, bufferSize, timeout);
		}

		@Override
		public void dataEventOccurred(UsbPipeDataEvent event) {
            Logger.log(3, "USBManager", event.getActualLength() + " bytes received ");
            byte[] data = event.getData();
            // Decodes with the platform default charset, unlike Reader, which decodes as ASCII.
            String str = new String(data);
			str = str.replace("\r", "");
			// buff holds the partial line left by the previous event. If "m,AC" arrives and then
			// "K\nv1", the second event handles "m,ACK" and keeps "v1" for the next event.
			buff.append(str);
			String wholeString = buff.toString();
			for(char c : wholeString.toCharArray()){
				if(c == '\n'){
					String msg = sb.toString().trim();
                    Logger.log(3, "USBManager-MSG", msg);
					ConsoleWindow.write(msg);
                    // Looks for "m,ACK" in both dialects, unlike the static parse, which expects
                    // "x,ACK" when cdc is set.
                    if(msg.contains("m,ACK")) {
                        start = true;

                        if (responseChecker != null)
                            responseChecker.cancel(false);
                        responseChecker = null;
                        if (responseOk != null)
                            responseOk.run();
                        responseOk = null;
                        if (startTime == -1)
                            startTime = System.currentTimeMillis();
                        Main.vmcDialog.chckbxActive.setEnabled(true);
                    } else {
						// Version line: in the cdc dialect fields 1 and 2 are version and board
						// ID, otherwise fields 0 and 1.
						if(msg.startsWith("v")){
							String[] strs = msg.split(",");
							if(cdc){
                                ver = strs[1];
                                uid = strs[2];
                            } else {
                                ver = strs[0];
                                uid = strs[1];
                            }
                            Main.bottomLabel.setText("Connected VER:" + ver + " ID:" + uid + " - NO LICENSE");
							try{
								// Drops "v" and dots before comparing, so "v1.2.3" becomes 123. A
								// currentFirmwareVersion of 0 skips the check.
								int version = Integer.parseInt(ver.replace("v","").replace(".",""));
								if(Main.currentFirmwareVersion != 0 && version < Main.currentFirmwareVersion){
                                    Main.bottomLabel.setText("Connected VER:" + ver + " ID:" + uid + " - NO LICENSE - PLEASE UPDATE FIRMWARE");
									oldFirmware = true;
								}
							} catch(Exception e){
								e.printStackTrace();
							}
                            try {
								boolean success = License.check(uid);
                                Main.setSavingEnabled(success);
								if(success)
									timerFuture.cancel(false);
								if(!success){
									unlicensed = true;
									Main.mntmAutoLicense.setEnabled(true);
									Main.mntmNewMenuItem.setEnabled(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Data lines count only after the ACK. The field after "p" is ACK,
							// NACK, RET or a hex payload, and each is logged with a microsecond
							// timestamp since Main.startTime.
							if(msg.startsWith("p") && start){
								String[] cmd = msg.split(",");
								if(cmd.length>1 && cmd[1] != null) {
									String cmd1 = cmd[1];
									long timestamp = (System.nanoTime() - Main.startTime) / 1000;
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
					}
					sb.setLength(0);
				} else {
					sb.append(c);
				}
			}
			// Moves any unterminated tail from sb back into buff, so the next event continues that
			// line.
			buff.setLength(0);
			buff.append(sb.toString());
			sb.setLength(0);
			try {
				// Each submission yields one data event, so a new read is queued at the end of
				// every event to keep receiving.
				irp = pipe.asyncSubmit(buffer);
			} catch (UsbNotActiveException | UsbNotOpenException | IllegalArgumentException | UsbDisconnectedException
					| UsbException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void errorEventOccurred(UsbPipeErrorEvent arg0) {
        }
    };
    

    /**
     * Pipe listener that keeps one asynchronous read pending, rebuilds newline-terminated lines
     * across events, and passes each trimmed line to the static parse along with its endpoint
     * address.
     */
    static class Reader implements UsbPipeListener {
        int bufferSize;
        long timeout;
        byte endpoint;
        UsbPipe pipe;
        UsbIrp irp;
        boolean interrupted = false;
        byte[] buffer;

        /**
         * Submits the first read at once; later reads are resubmitted from each data event.
         */
        public Reader(UsbPipe pipe, int bufferSize, long timeout) {
            this.bufferSize = bufferSize;
            this.endpoint = pipe.getUsbEndpoint().getUsbEndpointDescriptor().bEndpointAddress();
            this.pipe = pipe;
            this.timeout = timeout;

            buffer = new byte[bufferSize];
            try {
                irp = pipe.asyncSubmit(buffer);
            } catch (UsbNotActiveException | UsbNotOpenException | IllegalArgumentException | UsbDisconnectedException
                    | UsbException e) {
                e.printStackTrace();
            }
        }

        StringBuilder buff = new StringBuilder();

        public void interrupt() {
            interrupt(true);
        }

        /**
         * Detaches from the pipe, completes the pending read so nothing waits on it, and marks
         * this reader interrupted. closePipe false leaves the pipe open for a replacement reader
         * during a mode switch.
         */
        public void interrupt(boolean closePipe) {
            try {
                this.pipe.removeUsbPipeListener(this);
                if(irp!=null)
                    irp.complete(); // stop waiting for data
                if (closePipe && pipe.isOpen() && pipe.isActive()) { // close data pipe if it's open
                    this.pipe.abortAllSubmissions();
                    this.pipe.close();
                }
                this.interrupted = true;
            } catch (UsbNotActiveException | UsbNotOpenException | UsbDisconnectedException | UsbException e) {
                e.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder();

        /**
         * Decodes as ASCII and strips carriage returns. Partial lines are carried in buff between
         * events, the same way as in VMCReader.
         */
        @Override
        public void dataEventOccurred(UsbPipeDataEvent event) {
            try {

                byte[] data = event.getData();
                Logger.log(3, "USBManager", event.getActualLength() + " bytes received " + data.length);


                String str = new String(data, "ASCII");

                str = str.replace("\r", "");
                buff.append(str);

                String wholeString = buff.toString();
                for (char c : wholeString.toCharArray()) {
                    if (c == '\n') {
                        String msg = sb.toString().trim();
                        Logger.log(3, "USBManager-MSG", msg);
                        ConsoleWindow.write(msg);
                        parse(endpoint, msg);
                        sb.setLength(0);
                    } else
                        sb.append(c);
                }
                buff.setLength(0);
                buff.append(sb.toString());
                sb.setLength(0);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // A read is resubmitted only while the pipe is open, so a reader whose pipe was closed
            // by interrupt stops submitting.
            try {
                if (event.getUsbPipe().isOpen())
                    irp = event.getUsbPipe().asyncSubmit(buffer);
            } catch (UsbNotActiveException | UsbNotOpenException | IllegalArgumentException | UsbDisconnectedException
                    | UsbException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void errorEventOccurred(UsbPipeErrorEvent event) {
        }
    }

    /**
     * Consumer thread that moves packets from dataQueue to Main's table as their delay expires.
     */
    static class Parser extends Thread{
    	public Parser(){
    		super("Parser");
    	}
		@Override
		public void run() {
			while(!Thread.interrupted()){
				if(dataQueue == null)
					return;
				try {
					// take blocks until the head packet's delay has passed; an interrupt during
					// the wait ends the thread.
					DataPack pack = dataQueue.take();
					if(pack != null){
						if(pack.hasState)
							Main.parse(pack.timestamp, pack.direction, pack.type, pack.data, pack.state);
						else
							Main.parse(pack.timestamp, pack.direction, pack.type, pack.data);
						Logger.log(3, "USBManager-MSG", "Parsed message timestamp: "+pack.timestamp);
						Main.updateTable();
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		
	}

    /**
     * True once the board has acknowledged the latest command batch. It gates sending and data
     * parsing, and both ACK handlers and exitSync set it.
     */
    public static boolean start = false;

    /**
     * Handles one line from a sniffer-mode Reader. ACK lines finish start, version lines run the
     * license check, and data lines after the ACK become DataPacks on dataQueue. Any line that
     * throws, such as a non-numeric timestamp or a missing field, is dropped silently by the outer
     * catch.
     */
    static void parse(byte endpoint, String text){
        try {
        // The ACK text depends on the dialect: "x,ACK" with cdc, "m,ACK" without. Either one runs
        // and clears the pending success callback and cancels the timeout.
        if(cdc){
        	if(text.contains("x,ACK")){
        		start = true;
				if(responseChecker != null)
					responseChecker.cancel(false);
				responseChecker = null;
				if(responseOk != null)
					responseOk.run();
        		responseOk = null;
        		if(startTime == -1)
        			startTime = System.currentTimeMillis();
        		return;
			}
		} else {
        	if(text.contains("m,ACK")){
        		start = true;
				if(responseChecker != null)
					responseChecker.cancel(false);
				responseChecker = null;
				if(responseOk != null)
					responseOk.run();
        		responseOk = null;
        		if(startTime == -1)
        			startTime = System.currentTimeMillis();
        		return;
			}
        }
        if(text.startsWith("v")){
			String[] strs = text.split(",");
			if(cdc){
                ver = strs[1];
                uid = strs[2];
            } else {
                ver = strs[0];
                uid = strs[1];
            }
                	Main.bottomLabel.setText("Connected VER:"+ver+" ID:"+uid+" - NO LICENSE");
			try{
				int version = Integer.parseInt(ver.replace("v","").replace(".",""));
				if(Main.currentFirmwareVersion != 0 && version < Main.currentFirmwareVersion){
					Main.bottomLabel.setText("Connected VER:"+ver+" ID:"+uid+" - NO LICENSE - PLEASE UPDATE FIRMWARE");
					oldFirmware = true;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			boolean success = License.check(uid);
            Main.setSavingEnabled(success);
			if(success)
				timerFuture.cancel(false);
			if(!success){
				unlicensed = true;
				Main.mntmAutoLicense.setEnabled(true);
				Main.mntmNewMenuItem.setEnabled(true);
			}
			return;
        }
        // Lines before the ACK are ignored, so nothing is queued from an unacknowledged session.
        if(!start)
        	return;
        	String[] arr;
			long timestamp;
				// The cdc format is comma-separated with at least four fields: "x", state,
				// timestamp, then command fields. The other format is space-separated with at
				// least three fields: timestamp, state, then a comma-separated command.
				if(cdc){
                    arr = text.split(",");
                    if(arr.length<4)
                        return;
                    if(!arr[0].equals("x"))
                        return;
                    timestamp = Long.parseLong(arr[2]) * 100L;
                } else {
			        arr = text.split(" ");
			    	if(arr.length<3)
			    		return;
			    	timestamp = Long.parseLong(arr[0]) * 100L;
			    }
				
				// Timestamps are made relative to the first one seen, and any earlier value resets
				// the base. Raw 50 gives 5000 as the base and 0; raw 53 then gives 300; raw 40
				// resets the base to 4000 and gives 0.
				if(firstTimestamp == -1 || timestamp - firstTimestamp < 0){
					firstTimestamp = timestamp;
				}
				timestamp -= firstTimestamp;
				// Records the latest device timestamp and the local nanoTime at which it was
				// parsed, in DataPack's shared static fields.
				DataPack.lastMessageTimestamp = timestamp;
				DataPack.lastMessageInternalTimestamp = System.nanoTime();
				String[] cmdArr;
			    if(cdc) {
                    cmdArr = new String[arr.length - 3];
                    System.arraycopy(arr, 3, cmdArr, 0, arr.length - 3);
                } else {
			    	String cmd = arr[2];
					cmdArr = cmd.split(",");
				}
				byte direction = -1;
			    byte state = 0;
			    boolean hasState = false;
			    boolean newFirmware = false;
				String cmd1;
			    // A command not prefixed by "p" or "r" is the newer line form: the state byte is
			    // read from field 1 and the command is the first element.
			    if(!cmdArr[0].equals("p") && !cmdArr[0].equals("r")){
					if(cmdArr.length<1)
						return;
					newFirmware = true;
					// the state byte's top bit carries the direction
					state = Utils.hexStringToByteArray(arr[1],1)[0];
					hasState = true;
					// The sign bit of the state byte decides direction: state 0x85 shifts to -1,
					// and its low bit 1 gives DIR_IN; 0x05 gives 0 and DIR_OUT.
					if(((state>>7)&1)==1)
						direction = Message.DIR_IN;
					else
						direction = Message.DIR_OUT;
					cmd1 = cmdArr[0];
				} else {
					// Older line form: "p" means DIR_IN and "r" means DIR_OUT, with the command in
					// the second element. Only the cdc dialect also carries a state byte.
					if (cdc) {
                        if (cmdArr.length < 2)
                            return;
                        if (cmdArr[0].equals("p"))
                            direction = Message.DIR_IN;
                        if (cmdArr[0].equals("r"))
                            direction = Message.DIR_OUT;
                        state = Utils.hexStringToByteArray(arr[1], 1)[0];
                        hasState = true;
                        cmd1 = cmdArr[1];
                    } else {
                        if (cmdArr.length < 2)
                            return;
                        if (cmdArr[0].equals("p"))
                            direction = Message.DIR_IN;
                        if (cmdArr[0].equals("r"))
                            direction = Message.DIR_OUT;

                        cmd1 = cmdArr[1];
                    }
				}
				
				if(direction == -1)
					return;
				if(direction == Message.DIR_IN){ // P
					if(cmd1.equals("ACK")){
						dataQueue.offer(new DataPack(Message.DIR_IN, Message.ACK, timestamp, null, state, hasState));
                    } else if(cmd1.equals("NACK")) {
						dataQueue.offer(new DataPack(Message.DIR_IN, Message.NAK, timestamp, null, state, hasState));
                    } else if(cmd1.equals("RET")) {
						dataQueue.offer(new DataPack(Message.DIR_IN, Message.RET, timestamp, null, state, hasState));
                    } else {
						if(cmd1.equals("RESET")){
							dataQueue.offer(new DataPack(Message.DIR_IN, Message.RESET, timestamp, null, state, hasState));
						} else {
							byte[] data = Utils.hexStringToByteArray(cmd1);
							dataQueue.offer(new DataPack(Message.DIR_IN, Message.NORM, timestamp, data, state, hasState));
						}
					}
				} else if(direction == Message.DIR_OUT) { // R
					if(cmd1.equals("ACK")){
						dataQueue.offer(new DataPack(Message.DIR_OUT, Message.ACK, timestamp, null, state, hasState));
                    } else if(cmd1.equals("NACK")) {
						dataQueue.offer(new DataPack(Message.DIR_OUT, Message.NAK, timestamp, null, state, hasState));
                    } else if(cmd1.equals("RET")) {
						dataQueue.offer(new DataPack(Message.DIR_OUT, Message.RET, timestamp, null, state, hasState));
                    } else {
						if(cmd1.equals("RESET")){
							dataQueue.offer(new DataPack(Message.DIR_OUT, Message.RESET, timestamp, null, state, hasState));
						} else {
							// An outgoing frame may be split over two elements, which are joined
							// before hex decoding: "13" and "0005" become "130005". The second
							// part is element 1 in the newer form and element 2 in the older one.
							String cmd2 = null;
					    	if(newFirmware){
					    		if(cmdArr.length > 1)
					    			cmd2 = cmdArr[1];
					    	} else {
					    		if(cmdArr.length > 2)
					    			cmd2 = cmdArr[2];
					    	}
					    	if(cmd2 != null) {
								byte[] data = Utils.hexStringToByteArray(cmd1 + cmd2);
								dataQueue.offer(new DataPack(Message.DIR_OUT, Message.NORM, timestamp, data, state, hasState));
							} else {
								byte[] data = Utils.hexStringToByteArray(cmd1);
								dataQueue.offer(new DataPack(Message.DIR_OUT, Message.NORM, timestamp, data, state, hasState));
							}
						}
					}
				}
        } catch(Exception e){}
    }

    /**
     * Walks parent ports up to the root and lists their numbers from the root down, joined with
     * "-". A device on port 3 of a hub that sits on root port 1 gives "1-3".
     */
    public static String getUsbPortChain(UsbDevice device) {
        List<String> ports = new ArrayList<String>();
        UsbPort port = device.getParentUsbPort();
        while(port != null) {
            ports.add(""+port.getPortNumber());
            port = port.getUsbHub() == null ? null : port.getUsbHub().getParentUsbPort();
        }
        StringBuilder sb = new StringBuilder();
        for(int i=ports.size()-1; i>=0; i--) {
            sb.append(ports.get(i)+"-");
        }
        String str = sb.toString();
        return str.substring(0,str.length()-1);
    }

    /**
     * Searches from the root hub for the normal vendor and product IDs only, not the DFU pair. It
     * returns null, not an empty list, if the USB services cannot be reached.
     */
    public static List<UsbDevice> getConnectedDeviceList() {
        try {
            List<UsbDevice> list = findDevice(UsbHostManager.getUsbServices().getRootUsbHub(), vendorId, productId);
            return list;
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Method that should be invoked to connect to the USB device
     */
    public static void connect(UsbDevice device, Runnable complete, USBManagerHighLevel.ConnectionCallback failed) {
        // Returns at once; the connection work runs on a new UsbConnectionRunner thread, which
        // receives both callbacks.
        new UsbConnectionRunner("USB Connector runner", device, failed, complete).start();
    }
}
