package com.zallaren.surelock;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 *         Class creates the login window frame and makes a call to the
 *         SocketClient
 * 
 */
class Launcher {
	public static Logger log = Logger.getLogger(Launcher.class);
	public static LoginFrame window;

	public static void main(String[] args) throws Exception {
		LoggerConfig.configureLogger();
		window = new LoginFrame();
		window.setLocationRelativeTo(null);
		window.setExtendedState(JFrame.MAXIMIZED_BOTH);
		window.setVisible(true);
		new SocketClient().start();
	}

}
