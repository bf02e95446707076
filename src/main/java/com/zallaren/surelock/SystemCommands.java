package com.zallaren.surelock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * Executes system commands like removing configurations, logging in user,
 * removing blacklisted URLs using a bash script calls These commands are
 * executed when respective buttons are clicked
 *
 */
public class SystemCommands {
	static Logger log = Logger.getLogger(SystemCommands.class);
	static Process process;
	static Runtime runtime = Runtime.getRuntime();
	static String sudoPassword = null;
	public static boolean serverActive = false;
	public static boolean cleanupRunning = false;

	/**
	 * 
	 * Wraps the value in single quotes so the shell treats it as one literal word
	 * 
	 */
	static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * 
	 * Removes all the blacklisted URLs from the system's /etc/hosts
	 * 
	 * @return True if the command was executed successfully
	 */
	public static boolean removeAllBlacklistedURLs() {
		try {
			return executeCommand(
					new String[] { "/bin/bash", "-c", "echo " + shellQuote(sudoPassword) + " | sudo -S sed -i '/#SURELOCKADDED/,+1d' /etc/hosts" });
		} catch (Exception e) {
			log.error("Exception in removeAllBlacklistedURLs" + e.getMessage() + e);
			return false;
		}
	}

	/**
	 * 
	 * Removes all configuration files after session completion
	 * 
	 * @return True if the command was executed successfully
	 */
	public static boolean removeConfiguration() {
		boolean execute = false;
		try {
			if (new File("/usr/share/Surelock/surelock.sh").exists())
				execute = executeCommand(new String[] { "/bin/bash", "-c", "echo " + shellQuote(sudoPassword) + " | sudo -S rm /usr/share/Surelock/surelock.sh" });
			else {
				execute = executeCommand(
						new String[] { "/bin/bash", "-c", "echo " + shellQuote(sudoPassword) + " | sudo -S sed -i '/#SURELOCKADDED/,+3d' /etc/profile" });
			}
		} catch (Exception e) {
			log.error("Exception in removeConfiguration" + e.getMessage() + e);
		}
		return execute;
	}

	/**
	 * 
	 * Executes the given command using the input stream to run in the system's shell
	 * 
	 * @param command Command to execute
	 * @return True if the command exited successfully while, false if the shell
	 *         returns a non-zero value
	 */
	public static boolean executeCommand(String[] command) {
		boolean execute = false;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(command);
			p.waitFor();
			if (p.exitValue() == 0)
				execute = true;
			else
				execute = false;
		} catch (IOException e) {
			log.error("IOException in executeCommand" + e.getMessage() + e);
		} catch (InterruptedException e) {
			log.error("InterruptedException in executeCommand" + e.getMessage() + e);
		}
		return execute;
	}

	/**
	 * 
	 * Validates the username by calling sudo -l -U $username
	 * 
	 * @param username Username entered by the user
	 * @return Boolean True if the username is a valid sudo user, else false
	 */
	public static Boolean validateUser(String username) {
		try {
			Process process = runtime.exec(new String[] { "/bin/bash", "-c", "sudo -l -U " + shellQuote(username) });
			process.waitFor(2, TimeUnit.SECONDS);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String s = null;
			while ((s = stdInput.readLine()) != null) {
				if (!s.contains("not allowed to run sudo"))
					return true;
				else
					return false;
			}

		} catch (Exception e) {
			log.error("Exception in validateUser" + e.getMessage() + e);
		}
		return false;

	}

	/**
	 * 
	 * Validates the password of the username specified by calling sudo cat
	 * /etc/shadow
	 * 
	 * @param username Username specified by the user
	 * @param password Password for the specified username
	 * @return True if the entered password matches the password stored in
	 *         /etc/shadow file
	 */
	public static Boolean validatePassword(String username, String password) {
		try {
			Process process = runtime.exec(new String[] { "/bin/bash", "-c", "sudo cat /etc/shadow | grep " + shellQuote("^" + username + ":") });
			process.waitFor(2, TimeUnit.SECONDS);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String s = null, line = null, algorithm = "", salt = "";
			while ((s = stdInput.readLine()) != null) {
				if (s.contains(":")) {
					line = s;
					s = s.split(":")[1];
					String pattern = "$";
					
					List<Integer> indices = new ArrayList<>();
					
					for (int i = 0; i < s.length() - pattern.length() + 1; i++) {
					    if (s.substring(i, i + pattern.length()).equals(pattern)) {
					    	log.info("index=" + i + " ");
					    	indices.add(i);
					    }
					}
					
					algorithm = s.substring(indices.get(0) + 1, indices.get(1));
					salt = s.substring(indices.get(1) + 1, indices.get(2));

				}
			}

			Process process2 = runtime
					.exec(new String[] { "/bin/bash", "-c", "openssl passwd -" + algorithm + " -salt " + salt + " " + shellQuote(password) });
			process2.waitFor(2, TimeUnit.SECONDS);
			String s2 = null;
			BufferedReader stdInput2 = new BufferedReader(new InputStreamReader(process2.getInputStream()));
			while ((s2 = stdInput2.readLine()) != null) {
				if (line != null && line.contains(s2)) {
					log.info("Entered password is correct");
					return true;
				}
			}
		} catch (Exception e) {
			log.error("Exception in validatePassword" + e.getMessage() + e);
		}
		return false;
	}

	/**
	 * 
	 * Gets the user logged in on display :0 using the who command
	 * 
	 * @return The username logged in on display :0
	 */
	public static String getCurrentUser() {
		String username = null;
		final String command = "/bin/sh -c \"who | grep '(':0')' | awk '{print $1}'\"";

		try {
			// Getting the list of usernames using who command
			Process process = runtime.exec(new String[] { "/bin/bash", "-c", command });
			process.waitFor(2, TimeUnit.SECONDS);
			String s = "";
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((s = stdInput.readLine()) != null) {
				String[] string = s.replaceAll("\\s+", " ").split(" ");
				if (string[1].equals(":0")) {
					username = string[0];
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		
		return username;
	}
	
	/**
	 * 
	 * Creates a bash script for granting permissions to the executable binaries
	 * 
	 * @param script a script containing all the permissions that need to be granted to the applications
	 * @return True if the command was executed successfully while, false if the shell
	 *         returns a non-zero value
	 */
	public static boolean executePermissionsBashFile(String script) {
		try {
			FileUtils.writeToFile(new File(System.getProperty("user.home") + File.separator + "permissions.sh"), script, false);
			boolean execute = executeCommand(new String[] {"/bin/bash", "-c", "echo " + shellQuote(sudoPassword) + 
					" | sudo -S chmod +x " + System.getProperty("user.home") + File.separator + "permissions.sh"});
			execute &= executeCommand(new String[] {"/bin/bash", "-c", "echo " + shellQuote(sudoPassword) + 
					" | sudo -S " + System.getProperty("user.home") + File.separator + "permissions.sh"});
			execute &= executeCommand(new String[] {"/bin/bash", "-c", "echo " + shellQuote(sudoPassword) + 
					" | sudo -S rm " + System.getProperty("user.home") + File.separator + "permissions.sh"});
			return execute;
		} catch (Exception e) {
			log.error("Exception in executePermissionsBashFile" + e.getMessage() + e);
		}
		return false;
	}
}
