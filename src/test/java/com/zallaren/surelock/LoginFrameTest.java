/*
 * Drives the login window end to end as root, since it runs useradd and service and writes
 * /etc/hosts and /etc/profile. The four tests must run in @Order because each one builds on the
 * state the previous one leaves behind. Test 1 starts the services through ExitWindow's frame.
 * Tests 2 to 4 share the window that Launcher.main leaves in Launcher.window. The helpers find
 * Swing components by walking the container tree and change them on the event dispatch thread.
 * Effects that appear later are polled with waitFor, and nixr's log is read to count the commands
 * it received.
 */
package com.zallaren.surelock;

import static com.zallaren.surelock.SurelockConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * 
 * Runs the jobs of the login window as root, against the nix and nixr
 * stand-ins of stubs/ installed in /etc/init.d, in the order a user meets them:
 * ExitWindow starts before nixr runs, then the Launcher connects to it.
 *
 */
@TestMethodOrder(OrderAnnotation.class)
class LoginFrameTest {
	/**
	 * SUDO_USER joins the sudo group and gets PASSWORD, while PLAIN_USER gets another password and
	 * no group, so test 3 expects it to be refused as a username even when given PASSWORD.
	 */
	static final String SUDO_USER = "surelocktest", PLAIN_USER = "surelocktestplain", PASSWORD = "Surelock's test1";
	static final Path NIXR_LOG = Path.of("/var/log/nixr.log"), HOSTS = Path.of("/etc/hosts"), PROFILE = Path.of("/etc/profile"),
			CONFIGURATION = Path.of("/usr/share/Surelock/surelock.sh"), BINARY = Path.of("/usr/local/bin/surelocktestbin");
	/**
	 * Holds only the accounts this class added, so removeAccounts leaves an existing account of
	 * the same name alone.
	 */
	static final List<String> createdUsers = new ArrayList<>();

	@BeforeAll
	static void createAccountsAndStopServices() throws Exception {
		for (String user : new String[] { SUDO_USER, PLAIN_USER }) {
			// sh reads only stdout, and id prints nothing there for an unknown user, so empty
			// output means the account is missing.
			if (sh("id -u " + user).isEmpty()) {
				// PASSWORD contains an apostrophe, so it goes through SystemCommands.shellQuote
				// before openssl hashes it inside the command substitution.
				sh("useradd -m " + (user.equals(SUDO_USER) ? "-G sudo " : "") + "-p \"$(openssl passwd -6 "
						+ SystemCommands.shellQuote(user.equals(SUDO_USER) ? PASSWORD : "Other-password1") + ")\" " + user);
				createdUsers.add(user);
			}
		}
		// Both services are stopped so that the check that nix is inactive holds before Setup
		// runs.
		sh("service nix stop; service nixr stop");
	}

	@AfterAll
	static void removeAccounts() throws Exception {
		for (String user : createdUsers)
			sh("userdel -r " + user);
	}

	@Test
	@Order(1)
	void exitWindowOpensTheWindowAndSetupStartsTheServices() throws Exception {
		ExitWindow.main(new String[0]);
		LoginFrame frame = ExitWindow.frame;
		assertEquals(appName, frame.getTitle());
		assertTrue(frame.isVisible());
		assertFalse(sh("service nix status").contains("Active: active"));

		login(frame, SUDO_USER, PASSWORD);
		click(frame, "Setup Surelock");
		assertTrue(sh("service nix status").contains("Active: active"));
		assertTrue(sh("service nixr status").contains("Active: active"));
	}

	@Test
	@Order(2)
	void launcherOpensTheWindowAndShowsTheServerStatus() throws Exception {
		// Setup starts nixr, which may not be listening yet, so this polls until a connection to
		// localhost:port succeeds.
		waitFor(() -> {
			try (Socket probe = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		Launcher.main(new String[0]);
		LoginFrame frame = Launcher.window;
		assertEquals(appName, frame.getTitle());
		assertTrue(frame.isVisible());
		// In tree order the third label is the empty status label, which status() reads by index
		// 2.
		assertEquals(List.of("Username", "Password", ""), components(frame, JLabel.class).stream().map(JLabel::getText).toList());
		waitFor(() -> button(frame, "Setup Surelock").isEnabled() && !button(frame, "Exit Surelock").isEnabled());
	}

	@Test
	@Order(3)
	void credentialsAreChecked() throws Exception {
		LoginFrame frame = Launcher.window;
		login(frame, "", PASSWORD);
		click(frame, "Setup Surelock");
		assertEquals(emptyCredentialsMessage, status(frame));

		// An unknown name and an account outside sudo both give the username message and clear
		// both fields.
		for (String user : new String[] { "surelocknobody", PLAIN_USER }) {
			login(frame, user, PASSWORD);
			click(frame, "Setup Surelock");
			assertEquals(incorrectUsernameMessage, status(frame));
			assertEquals(List.of("", ""), fieldTexts(frame));
		}

		login(frame, SUDO_USER, "wrong-password");
		click(frame, "Setup Surelock");
		assertEquals(incorrectPasswordMessage, status(frame));

		login(frame, SUDO_USER, PASSWORD);
		// Called directly rather than through a click; with correct credentials it returns true
		// and clears the status label and both fields.
		assertTrue(LoginFrame.validateCredentials());
		assertEquals("", status(frame));
		assertEquals(List.of("", ""), fieldTexts(frame));
	}

	@Test
	@Order(4)
	void setupLaunchesSurelockAndExitCleansUpTwice(@TempDir File applications) throws Exception {
		LoginFrame frame = Launcher.window;
		String hosts = Files.readString(HOSTS), profile = Files.readString(PROFILE);
		// Recorded so that the finally block removes the configuration directory only if this test
		// created it.
		boolean configurationDirExisted = Files.isDirectory(CONFIGURATION.getParent());
		Path desktopFile = new File(applications, "surelocktest.desktop").toPath();
		Files.writeString(desktopFile,
				"[Desktop Entry]\nName=Surelock test\nExec=" + BINARY.getFileName() + " %U\n");
		// Points both directories at the temporary folder, so the cleanup's permission change
		// reaches only this desktop entry.
		DesktopAppCleanup.APPLICATIONS_DIR = DesktopAppCleanup.SNAP_APPLICATIONS_DIR = applications.getPath();
		// a command of the cleanup that runs longer than two seconds still gives its result
		assertTrue(SystemCommands.executeCommand(new String[] { "/bin/bash", "-c", "sleep 3" }));
		try {
			// Run 1 plants the configuration script and run 2 plants a marked block in the
			// profile; both runs add a marked hosts line and an owner-only binary.
			for (int run = 1; run <= 2; run++) {
				login(frame, SUDO_USER, PASSWORD);
				click(frame, "Setup Surelock");
				int runs = run;
				// Counts are cumulative since nixr started, so after run 2 exactly two launch
				// lines are expected.
				waitFor(() -> count(launchCommand) == runs);
				waitFor(() -> !button(frame, "Setup Surelock").isEnabled() && button(frame, "Exit Surelock").isEnabled());

				Files.writeString(BINARY, "#!/bin/sh\n");
				Files.setPosixFilePermissions(BINARY, PosixFilePermissions.fromString("rwx------"));
				Files.writeString(HOSTS, hosts + "#SURELOCKADDED\n127.0.0.1 blocked.example.com\n");
				if (run == 1) {
					Files.createDirectories(CONFIGURATION.getParent());
					Files.writeString(CONFIGURATION, "#!/bin/bash\n");
				} else {
					Files.writeString(PROFILE, profile + "#SURELOCKADDED\nif true; then\n\t/usr/share/Surelock/surelock.sh\nfi\n");
				}
				login(frame, SUDO_USER, PASSWORD);
				click(frame, "Exit Surelock");
				// The exit is expected to make the binary executable by others but not writable by
				// them.
				waitFor(() -> Files.getPosixFilePermissions(BINARY).contains(PosixFilePermission.OTHERS_EXECUTE));
				assertFalse(Files.getPosixFilePermissions(BINARY).contains(PosixFilePermission.OTHERS_WRITE));
				assertEquals("rw-r-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(desktopFile)));
				waitFor(() -> button(frame, "Setup Surelock").isEnabled());
				assertEquals(hosts, Files.readString(HOSTS));
				assertFalse(Files.exists(CONFIGURATION));
				assertEquals(profile, Files.readString(PROFILE));
				waitFor(() -> count(exitCommand) == runs);
			}
		} finally {
			// Restores the system files even when an assertion above has failed.
			Files.writeString(HOSTS, hosts);
			Files.writeString(PROFILE, profile);
			Files.deleteIfExists(BINARY);
			Files.deleteIfExists(CONFIGURATION);
			if (!configurationDirExisted)
				Files.deleteIfExists(CONFIGURATION.getParent());
		}
	}

	/**
	 * Checks up to 100 times at 100 ms intervals, about ten seconds, then one final check must be
	 * true; an exception from the check ends the wait.
	 */
	static void waitFor(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 100 && !check.call(); i++)
			Thread.sleep(100);
		assertTrue(check.call());
	}

	static String sh(String command) throws Exception {
		Process process = new ProcessBuilder("/bin/bash", "-c", command).start();
		// Stdout is read fully before waitFor, so a full pipe cannot block the process. Stderr and
		// the exit status are ignored.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out.trim();
	}

	/** Lines that nixr logged as received since the test's nixr started */
	static long count(String command) throws Exception {
		// Only text after the last "nixr listening" line counts, which drops earlier server runs.
		// If no such line exists, lastIndexOf gives -1 and substring throws.
		String log = Files.readString(NIXR_LOG);
		return log.substring(log.lastIndexOf("nixr listening")).lines().filter(("received: " + command)::equals).count();
	}

	/**
	 * Depth-first, with each component added before its children; this order fixes the indexes
	 * used by status and login.
	 */
	static <T extends Component> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(components((Container) component, type));
		}
		return found;
	}

	static JButton button(LoginFrame frame, String text) {
		// Throws NoSuchElementException when no button has that text.
		return components(frame, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static String status(LoginFrame frame) {
		return components(frame, JLabel.class).get(2).getText();
	}

	static List<String> fieldTexts(LoginFrame frame) {
		return components(frame, JTextField.class).stream().map(JTextField::getText).toList();
	}

	static void login(LoginFrame frame, String username, String password) throws Exception {
		// invokeAndWait sets both fields on the event dispatch thread and returns only once they
		// are set.
		SwingUtilities.invokeAndWait(() -> {
			components(frame, JTextField.class).get(0).setText(username);
			components(frame, JPasswordField.class).get(0).setText(password);
		});
	}

	static void click(LoginFrame frame, String text) throws Exception {
		// doClick runs the button's listeners on the event dispatch thread; effects that appear
		// later are awaited with waitFor.
		SwingUtilities.invokeAndWait(() -> button(frame, text).doClick());
	}
}
