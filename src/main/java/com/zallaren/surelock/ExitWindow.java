/*
 * Starts the program: sets up logging, shows a maximized LoginFrame, then starts a SocketClient
 * thread, keeping the logger and frame in public static fields.
 */
package com.zallaren.surelock;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ExitWindow {
	public static Logger logger;
	public static LoginFrame frame;

	/**
	 * Main function for SureLockExitWindow
	 * 
	 * @param args
	 *            Optional
	 */
	public static void main(String[] args) throws Exception  {
		
		// Runs before getLogger, so the logger is fetched only after configuration has been
		// applied.
		LoggerConfig.configureLogger();		
		logger = LogManager.getLogger(ExitWindow.class);
		
		frame = new LoginFrame();

		frame.setLocationRelativeTo(null);

		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.setVisible(true);
		
		Thread socketClientThread = new SocketClient();
		socketClientThread.start();
	}
}
