package com.zallaren.surelock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * 
 * Configures the logging of the login window
 *
 */
public class LoggerConfig {

	/**
	 * 
	 * Sends the INFO, WARN and ERROR messages of every logger to the console
	 * 
	 */
	public static void configureLogger() {
		Configurator.setRootLevel(Level.INFO);
	}
}
