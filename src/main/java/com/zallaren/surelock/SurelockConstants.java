/*
 * Holds the window title, shell and socket command strings, status messages, and the socket port.
 */
package com.zallaren.surelock;

/**
 * 
 * Stores constants used by the login window
 *
 */
public class SurelockConstants {

	/**
	 * statusCommand prints output only when the nix service is active, which LoginFrame treats as
	 * running.
	 */
	public static final String appName = "Surelock",
			
			exitCommand = "exit surelock",
			
			statusCommand = "service nix status | grep 'Active: active'",
			
			launchCommand = "launch surelock",
			
			emptyCredentialsMessage = "Username and password cannot be empty",
			
			exitNotAllowedMessage = "You are not allowed to exit Surelock",
			
			incorrectPasswordMessage = "Incorrect password",
			
			incorrectUsernameMessage = "Incorrect username";

	public static final int port = 3333;
}
