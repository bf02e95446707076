package com.zallaren.surelock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * Handles the cleanup process. Cleanup is the set of procedures used by
 * Surelock for clearing up previous configurations.
 *
 */
public class DesktopAppCleanup {
	static Logger log = Logger.getLogger(DesktopAppCleanup.class);
	public static Runtime runtime = Runtime.getRuntime();
	public static String KEY_NAME = "Name", KEY_EXEC = "Exec", KEY_NO_DISPLAY = "NoDisplay";

	private static Thread permissionThread = null;
	public static String APPLICATIONS_DIR = "/usr/share/applications",
			SNAP_APPLICATIONS_DIR = "/var/lib/snapd/desktop/applications";
	
	public static String permissionScript = "#! /bin/bash\n";
	
	/**
	 * 
	 * Cleanup = Remove Blacklisted URLs + Remove Configuration file
	 * 
	 */
	public static void initiateCleanUp() {
		log.warn("Initiatiating Surelock cleanup...");
		grantExecutePermissions();
		boolean execute = SystemCommands.removeAllBlacklistedURLs();
		if (execute) {
			log.warn("Remove Blacklisted URLs SUCCESSFULL");
		} else
			log.warn("Remove Blacklisted URLs FAILED");

		execute = SystemCommands.removeConfiguration();
		if (execute) {
			log.warn("Remove Configuration SUCCESSFULL");
		} else
			log.warn("Remove Configuration FAILED");

		log.warn("Surelock cleanup DONE!");
	}

	/**
	 * 
	 * This method reads .desktop files and checks for <Exec> field. If the field is
	 * present, the file is processed further to check for the executable binaries and
	 * applies the chmod to those binaries.
	 * 
	 */
	public static void grantExecutePermissions() {
		if (permissionThread == null) {
			permissionThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					SystemCommands.cleanupRunning = true;
					LoginFrame.updateButtonsForCleanupStatus();
					processDesktopApps(new File(APPLICATIONS_DIR));
					processDesktopApps(new File(SNAP_APPLICATIONS_DIR));
					SystemCommands.cleanupRunning = false;
					LoginFrame.updateButtonsForCleanupStatus();
				}
			});
		} else {
			permissionThread.interrupt();
			permissionThread = null;
			grantExecutePermissions();
			return;
		}
		permissionThread.start();
	}
	
	/**
	 * 
	 * This method reads .desktop files and checks for <Exec> field. If the field is
	 * present, the file is processed further to check for the executable binaries and
	 * applies the chmod to those binaries.
	 * 
	 * @param directory directory containing the list of .desktop files to be read and
	 * 					processed
	 * 
	 */
	public static void processDesktopApps(File directory) {
		if (directory.exists()) {
			for (File f : directory.listFiles()) {
				Properties prop = new Properties();
				
				SystemCommands.executeCommand(new String[] { "/bin/bash", "-c","echo " + SystemCommands.shellQuote(SystemCommands.sudoPassword) + " | sudo -S chmod 655 " + SystemCommands.shellQuote(f.getAbsolutePath()) });
				
				try (InputStream input = new FileInputStream(f)) {

					// load a properties file
					prop.load(input);
					if (prop.getProperty(KEY_EXEC) == null || prop.getProperty(KEY_EXEC).trim().length() == 0)
						continue;
					
					String exec = prop.getProperty(KEY_EXEC), noDisplay = prop.getProperty(KEY_NO_DISPLAY);
					if (noDisplay == null) {
						StringBuilder whereisCommand = new StringBuilder("whereis");
						for (String token : exec.trim().split("\\s+"))
							whereisCommand.append(' ').append(SystemCommands.shellQuote(token));
						Process process = runtime.exec(new String[] { "/bin/bash", "-c", whereisCommand.toString() });
						process.waitFor(2, TimeUnit.SECONDS);

						BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

						String s = "";
						if ((s = stdInput.readLine()) != null) {
							s = s.substring(s.indexOf(": ") + 1);
							String[] paths = s.split(" ");
							
							List<String> list = new ArrayList<>(Arrays.asList(paths));
							for (String path : paths) {
								if (!(new File(path).exists()))
									list.remove(path);
							}
							
							
							List<String> quotedPaths = new ArrayList<>();
							for (String path : list)
								quotedPaths.add(SystemCommands.shellQuote(path));
							
							permissionScript += "sudo chmod a+rx " + String.join(" ", quotedPaths) + "\n";

						}
					}

				} catch (FileNotFoundException e) {
					log.error(e);
				} catch (Exception e) {
					log.error(e);
				}
			}
			if(SystemCommands.executePermissionsBashFile(permissionScript))
				log.info("Execute permissions granted");
			else
				log.info("Couldn't grant execute permissions");
				
		} else {
			log.warn("Application List folder does not exist ");
		}
	}
}
