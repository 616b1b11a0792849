package com.telmevo.mdbcontroller;

public class TestApp {

	// Starts the program once, as a user would, and waits for its main window.
	public static synchronized void start() throws Exception {
		// Synchronized, so test classes sharing one JVM start the program only once.
		if (Main.getFrame() == null) {
			Main.main(new String[0]);
			// Polls every 50 ms, with no time limit, until the main window is shown.
			while (Main.getFrame() == null || !Main.getFrame().isVisible())
				Thread.sleep(50);
		}
	}
}
