/*
 * Sets up a per-run log file and writes leveled messages to the console and to that file. init
 * must run before any log call, because both log methods print to the shared static writer, which
 * stays null until init sets it. init also routes System.err through DualOutputStream so error
 * output reaches both the console and the file. It then writes every system property, sorted by
 * key, at the head of the file.
 */
package com.telmevo.mdbcontroller.logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiConsumer;

public class Logger {
	
	static File log;
	static PrintStream writer;
	
	/**
	 * Copies every byte written to it into both wrapped streams, first and then second.
	 */
	public static class DualOutputStream extends OutputStream {

		OutputStream first;
		OutputStream second;
		
		public DualOutputStream(OutputStream first, OutputStream second) {
			this.first = first;
			this.second = second;
		}
		
		@Override
		public void write(int b) throws IOException {
			this.first.write(b);
			this.second.write(b);
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			this.first.write(b);
			this.second.write(b);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			this.first.write(b, off, len);
			this.second.write(b, off, len);
		}
		
		@Override
		public void flush() throws IOException {
			this.first.flush();
			this.second.flush();
		}
		
		/**
		 * Only flushes both targets; neither wrapped stream is closed, so the original System.err
		 * and the file writer stay open.
		 */
		@Override
		public void close() throws IOException {
			this.first.flush();
			this.second.flush();
		}
		
	}
	
	public static File getLogFile() {
		return log;
	}
	
	public static void init() {
		File logDir = new File("logs");
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		// Names the file after the current epoch milliseconds, as logs/log-<millis>.log, so each
		// run gets a new file.
		log = new File("logs/log-" + System.currentTimeMillis() + ".log");
		try {
			log.createNewFile();
			writer = new PrintStream(log);
			// Keeps the previous stream so that the tee still reaches the console.
			PrintStream def = System.err;
			System.setErr(new PrintStream(new DualOutputStream(def, writer)));
			
		} catch (IOException e) {
			e.printStackTrace();
			// no log file: the log goes to the console only
			writer = new PrintStream(OutputStream.nullOutputStream());
		}
		Properties props = System.getProperties();
		// The TreeMap sorts the properties by key; the casts assume every key and value is a
		// String.
		Map<String, String> map = new TreeMap<String, String>();
		for (Map.Entry<Object, Object> ent : props.entrySet()) {
			map.put((String) ent.getKey(), (String) ent.getValue());
		}
		map.forEach(new BiConsumer<String, String>() {
			@Override
			public void accept(String key, String value) {
				writer.println(key + "=" + value);
			}
		});
		writer.flush();
	}
	
	static final int fileV = 4; // Verbose level for log file
	static final int logV = 4; // Verbose level for console
	
	/**
	 * A message is kept when its level is at or below a threshold, so lower numbers mean more
	 * important messages. With both thresholds at 4, levels up to 4 go to both places and level 5
	 * is dropped. Output looks like {2} text.
	 */
	public static void log(int verboseLevel, String msg) {
		if (verboseLevel <= logV)
			System.out.println("{" + verboseLevel + "} " + msg);
		if (verboseLevel <= fileV) {
			writer.println("{" + verboseLevel + "} " + msg);
			writer.flush();
		}
	}
	
	/**
	 * Filters the same way as the two-argument form, with the tag in brackets: {2}[tag] text.
	 */
	public static void log(int verboseLevel, String tag, String msg) {
		if (verboseLevel <= logV)
			System.out.println("{" + verboseLevel + "}[" + tag + "] " + msg);
		if (verboseLevel <= fileV) {
			writer.println("{" + verboseLevel + "}[" + tag + "] " + msg);
			writer.flush();
		}
	}
	
}
