/*
 * Builds the login window: username and password fields, setup and exit buttons, and a red status
 * label, all laid out on one grid. Both buttons first pass through validateCredentials, which
 * stores the typed password for later sudo calls. Exit runs the cleanup and then sends the exit
 * command over the socket. Setup sends the launch command if the nix service reports active, and
 * otherwise starts the nix and nixr services with sudo. The static update methods let the socket
 * reader and the cleanup thread switch the buttons on and off.
 */
package com.zallaren.surelock;

import static com.zallaren.surelock.SurelockConstants.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * The widgets are static and reassigned by each constructor call, so the static methods act on the
 * most recently built frame and throw NullPointerException if called before any frame exists.
 */
class LoginFrame extends JFrame implements ActionListener {

	static JPanel mainPanel;
	GridBagConstraints constraints;
	private static JLabel usernameLabel;
	private static JTextField usernameField;
	private static JLabel passwordLabel;
	private static JPasswordField passwordField;
	private static JButton setupButton;
	private static JButton exitButton;
	private static JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	/**
	 * Last password typed, used by the sudo service start commands in the setup path.
	 */
	private static String password;

	public LoginFrame() {
		setTitle(appName);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		mainPanel = new JPanel(new GridBagLayout());
		// Setting up constraints
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		usernameLabel = new JLabel("Username", SwingConstants.RIGHT);
		usernameLabel.setFont(new Font("Arial", Font.PLAIN, 20));
		usernameLabel.setPreferredSize(new Dimension(110, 50));
		usernameLabel.setOpaque(true);
		mainPanel.add(usernameLabel, constraints);
		constraints.gridx = 1;
		constraints.gridy = 0;
		// Internal padding is added to the preferred size: 50x20 plus ipadx 200 and ipady 4 gives
		// a 250x24 field.
		constraints.ipady = 4;
		constraints.ipadx = 200;
		usernameField = new JTextField();
		usernameField.setFont(new Font("Arial", Font.PLAIN, 15));
		usernameField.setPreferredSize(new Dimension(50, 20));
		mainPanel.add(usernameField, constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		// Padding is reset so the password label does not inherit the username field's padding.
		constraints.ipady = 0;
		constraints.ipadx = 0;
		constraints.fill = GridBagConstraints.NONE;
		passwordLabel = new JLabel("Password", SwingConstants.RIGHT);
		passwordLabel.setFont(new Font("Arial", Font.PLAIN, 20));
		passwordLabel.setPreferredSize(new Dimension(110, 50));
		mainPanel.add(passwordLabel, constraints);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.ipady = 4;
		constraints.ipadx = 200;
		constraints.fill = GridBagConstraints.NONE;
		passwordField = new JPasswordField();
		passwordField.setFont(new Font("Arial", Font.PLAIN, 15));
		passwordField.setPreferredSize(new Dimension(50, 20));
		mainPanel.add(passwordField, constraints);
		constraints.gridx = 0;
		// Row 2 holds nothing, and GridBagLayout gives empty rows no height, so the button sits
		// directly under the password row with only the 10 pixel top inset between them.
		constraints.gridy = 3;
		constraints.fill = GridBagConstraints.CENTER;
		// Spanning both columns centres the button under the label and field pair.
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 0, 0, 0);
		setupButton = new JButton("Setup Surelock");
		setupButton.setFont(new Font("Arial", Font.PLAIN, 15));
		setupButton.setPreferredSize(new Dimension(150, 30));
		setupButton.addActionListener(this);
		mainPanel.add(setupButton, constraints);
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.fill = GridBagConstraints.CENTER;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(10, 0, 0, 0);
		exitButton = new JButton("Exit Surelock");
		exitButton.setFont(new Font("Arial", Font.PLAIN, 15));
		exitButton.setPreferredSize(new Dimension(150, 30));
		exitButton.addActionListener(this);
		mainPanel.add(exitButton, constraints);
		constraints.gridx = 0;
		// gridwidth 2 and the inset carry over from the exit button, since neither is reset here.
		constraints.gridy = 5;
		constraints.fill = GridBagConstraints.CENTER;
		constraints.insets = new Insets(10, 0, 0, 0);
		statusLabel.setFont(new Font("Arial", Font.PLAIN, 15));
		statusLabel.setForeground(Color.RED);
		statusLabel.setPreferredSize(new Dimension(250, 20));
		mainPanel.add(statusLabel, constraints);
		add(mainPanel, BorderLayout.CENTER);
		pack();
	}

	/**
	 * 
	 * Makes a call to the nixr to exit or launch Surelock acc.to the button pressed
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == exitButton) {
			if (validateCredentials()) {
				try {
					// Cleanup starts its background permission pass and then runs URL and
					// configuration removal, so the exit command is sent only after those removals
					// return.
					DesktopAppCleanup.initiateCleanUp();
					SocketClient.sendDataToServer(exitCommand);
				} catch (Exception ex) {
					Launcher.log.error("Exception in actionPerformed" + ex.getMessage() + ex);
				}
			}

		} else if (e.getSource() == setupButton) {
			if (validateCredentials()) {
				try {
					Process process = Runtime.getRuntime()
							.exec(new String[] { "/bin/bash", "-c", statusCommand });
					process.waitFor(2, TimeUnit.SECONDS);
					
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String s = "";
					
					// statusCommand prints a line only when grep matches, so any line means nix is
					// running; the loop returns on the first line.
					while ((s = stdInput.readLine()) != null) {
						Launcher.log.info("send data to server for setup surelock");
						SocketClient.sendDataToServer(launchCommand);
						return;
					}
					
					Launcher.log.info("Starting nix and nixr services");
					// starting the nix and nixr services
					SystemCommands.executeCommand(new String[] { "/bin/bash", "-c", "echo " + SystemCommands.shellQuote(password) + " | sudo -S service nix start" });
					SystemCommands.executeCommand(new String[] { "/bin/bash", "-c", "echo " + SystemCommands.shellQuote(password) + " | sudo -S service nixr start" });
					
				} catch (Exception ex) {
					Launcher.log.error("Exception in actionPerformed" + ex.getMessage() + ex);
				}
			}
		}
	}

	/**
	 * 
	 * Method to validate the credentials entered by the user.
	 * 
	 * @return boolean True if entered credentials are valid, false otherwise
	 */
	public static boolean validateCredentials() {
		String username = usernameField.getText();
		String password = passwordField.getText();
		// The password is stored before any check, so even a failed attempt replaces the value
		// later sudo commands use.
		LoginFrame.password = password;
		SystemCommands.sudoPassword = password;
		if (!username.isEmpty() && !password.isEmpty()) {
			statusLabel.setText("");
			if (SystemCommands.validateUser(username)) {
				if (SystemCommands.validatePassword(username, password)) {
					statusLabel.setText("");
					usernameField.setText("");
					passwordField.setText("");
					return true;
				} else {
					// Unlike a wrong username, a wrong password leaves both fields filled.
					statusLabel.setText(incorrectPasswordMessage);
				}

			} else {
				statusLabel.setText(incorrectUsernameMessage);
				usernameField.setText("");
				passwordField.setText("");
			}
		} else {
			statusLabel.setText(emptyCredentialsMessage);
		}
		return false;
	}

	/**
	 * 
	 * Updates the buttons' status based on the serverActive field's value
	 * 
	 */
	public static void updateButtonsForServerStatus() {
		// The two buttons are always in opposite states: setup only while the server is inactive,
		// exit only while it is active.
		if (SystemCommands.serverActive) {
			setupButton.setEnabled(false);
			exitButton.setEnabled(true);
		} else {
			setupButton.setEnabled(true);
			exitButton.setEnabled(false);
		}
	}
	
	/**
	 * 
	 * Updates the buttons' status based on the cleanupRunning field's value
	 * 
	 */
	public static void updateButtonsForCleanupStatus() {
		if (SystemCommands.cleanupRunning) {
			setupButton.setEnabled(false);
			exitButton.setEnabled(false);
		} else {
			// Exit stays disabled after cleanup ends until the next server status update enables
			// it.
			setupButton.setEnabled(true);
		}
	}
	
}
