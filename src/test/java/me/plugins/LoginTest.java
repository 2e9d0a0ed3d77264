/*
 * Runs the login plug-in end to end: each test builds a fresh Server over its own temporary
 * folder, types scripted console lines into it and checks the printed text and the saved
 * config.yml. start loads the plug-in from target/classes before every test, so the enable banner
 * is already in out when a test begins. run clears out before each batch, so its result holds only
 * what those lines printed, and assertHas then matches fragments of it in order. config reads the
 * file kept under plugins/Security, so tests can check what was stored between commands.
 */
package me.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the stand-in server of stubs/, which loads the plug-in from target/classes through its plugin.yml.
class LoginTest {

	/**
	 * JUnit gives each test a new folder, so accounts saved by one test never reach another.
	 */
	@TempDir
	File dir;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private Server server;

	@BeforeEach
	void start() throws Exception {
		// Autoflush makes each printed line reach out at once, so run can read it right after the
		// commands.
		server = new Server(dir, new PrintStream(out, true));
		server.load(new File("target/classes"));
	}

	private String run(String... lines) {
		// Clearing first drops the enable banner and earlier batches from the returned text.
		out.reset();
		for (String line : lines) {
			server.run(line);
		}
		return out.toString();
	}

	private void registerAndLogIn() {
		run("join Steve 1.1.1.1", "Steve /register abc abc", "Steve /login abc");
	}

	private String wrongPasswords(int count) {
		String[] lines = new String[count];
		Arrays.fill(lines, "Steve /login x");
		return run(lines);
	}

	private String config() throws IOException {
		return Files.readString(new File(dir, "plugins/Security/config.yml").toPath());
	}

	// each part must follow the one before it in the output
	private static void assertHas(String output, String... parts) {
		// Searching from the end of the last match enforces the order: in "a b a", parts "b" then
		// "a" match at 2 and 4, but "a", "a", "a" fails on the third part.
		int at = 0;
		for (String part : parts) {
			at = output.indexOf(part, at);
			assertTrue(at >= 0, part + " missing from:\n" + output);
			at += part.length();
		}
	}

	@Test
	void enableShowsBannerAndDisableSavesConfig() {
		assertHas(out.toString(), "Login System Pro activated!", "Version: 6.0");
		// Enabling writes nothing; the file appears only once stop runs onDisable.
		assertFalse(new File(dir, "plugins/Security/config.yml").exists());
		server.stop();
		assertHas(out.toString(), "Login System Pro disabled!");
		assertTrue(new File(dir, "plugins/Security/config.yml").exists());
	}

	@Test
	void joinAsksToRegisterOrLoginAndFreezes() {
		// The server always offers x + 1 on a move, so a position still at 0 64 0 shows the
		// plug-in held the player in place.
		assertHas(run("join Steve 1.1.1.1", "move Steve"), "Please register!", "Steve is at 0 64 0");
		run("Steve /register abc abc", "quit Steve");
		assertHas(run("join Steve 1.1.1.1", "move Steve"), "Please login!", "Steve is at 0 64 0");
	}

	@Test
	void register() throws IOException {
		assertHas(run("join Steve 1.1.1.1", "Steve /register abc abd", "Steve /register abc"),
				"Passwords do not match!", "[Login] /register <password> <password>");
		// A mismatched or one-word /register must leave no Password entry.
		assertFalse(config().contains("Password"));
		assertHas(run("Steve /register abc abc", "Steve /register x x"), "Successfully registered!", "already registered!");
		// The password must not be stored as the plain text abc.
		assertFalse(config().contains("Password: abc"));
	}

	@Test
	void login() throws IOException {
		assertHas(run("join Steve 1.1.1.1", "Steve /register abc abc", "Steve /login abd"), "Attempts: 1/10");
		assertTrue(config().contains("T: 1"));
		// Position 1 64 0 shows that the move went through once the player was logged in.
		assertHas(run("Steve /login abc", "move Steve", "Steve /login abc"), "Successfully logged in!", "Steve is at 1 64 0",
				"You are already logged in!");
		assertTrue(config().contains("IP: 1.1.1.1"));
	}

	@Test
	void tenWrongPasswordsLockUntilThePinIsTypedInChat() throws IOException {
		registerAndLogIn();
		run("Steve /logout");
		// Nine failures report 9/10, and the tenth kicks the player.
		assertHas(wrongPasswords(10), "Attempts: 9/10", "kicked: [Login] Too much wrong passwords!");
		// Without a pin, failures kick but write no Lock entry.
		assertFalse(config().contains("Lock"));
		// Coming back from another address forces a login, after which a pin is set, so the next
		// run of failures locks instead of only kicking.
		assertHas(run("join Steve 2.2.2.2", "Steve /login abc", "Steve /pin 1234", "Steve /logout"), "Successfully loged out!");
		assertHas(wrongPasswords(9), "Attempts: 9/10");
		assertFalse(config().contains("Lock"));
		// "Steve is not online" shows that the locking try also kicked the player.
		assertHas(run("Steve /login x", "move Steve"), "Account is locked!", "Steve is not online");
		assertTrue(config().contains("Lock: 'true'"));
		// "Steve 0000" is a chat line, since the pin is typed in chat, not as a command.
		String locked = run("join Steve 1.1.1.1", "Steve /login abc", "Steve 0000");
		assertHas(locked, "Account is locked!", "You can't use commands", "Wrong pin!");
		assertFalse(locked.contains("logged in!"));
		// The right pin unlocks the account, and only then does the same password log in.
		assertHas(run("Steve 1234", "Steve /login abc"), "Accoutn is unlocked now!", "Successfully logged in!");
		assertTrue(config().contains("Lock: 'false'"));
	}

	@Test
	void sameAddressLetsInAndQuitEndsTheSession() {
		registerAndLogIn();
		// Rejoining from the last address logs in without a password, so the move goes through.
		assertHas(run("quit Steve", "join Steve 1.1.1.1", "move Steve"), "loged with you IP address!", "Steve is at 1 64 0");
		assertHas(run("quit Steve", "join Steve 2.2.2.2", "move Steve", "Steve /login abc"), "Please login!",
				"Steve is at 0 64 0", "Successfully logged in!");
	}

	@Test
	void logout() {
		assertHas(run("join Steve 1.1.1.1", "Steve /logout"), "You aren't loged in!");
		run("Steve /register abc abc", "Steve /login abc");
		assertHas(run("Steve /logout", "move Steve"), "Successfully loged out!", "Steve is at 0 64 0");
	}

	@Test
	void pin() throws IOException {
		assertHas(run("join Steve 1.1.1.1", "Steve /pin 1234"), "[Login] Please login!");
		run("Steve /register abc abc", "Steve /login abc");
		assertHas(run("Steve /pin 123", "Steve /pin 123456789", "Steve /pin 1234", "Steve /pin 5678"), "Pin must be 4-8",
				"Pin must be 4-8", "Successfully set pin to: 1234", "You already have pin!");
		assertTrue(config().contains("Pin: '1234'"));
	}

	@Test
	void changePin() throws IOException {
		registerAndLogIn();
		assertHas(run("Steve /changepin 1234 5678", "Steve /pin 1234", "Steve /changepin 0000 5678", "Steve /changepin 1234 5678"),
				"You don't have pin!", "Wrong pin!", "Successfully changed pin to: 5678");
		assertTrue(config().contains("Pin: '5678'"));
	}

	@Test
	void changePassword() {
		registerAndLogIn();
		assertHas(run("Steve /changepassword new 1234", "Steve /pin 1234", "Steve /changepassword new 0000",
				"Steve /changepassword new 1234"), "You don't have pin.", "Wrong pin!", "New password: new");
		assertHas(run("Steve /logout", "Steve /login abc", "Steve /login new"), "Wrong password!", "Successfully logged in!");
	}

	@Test
	void chatAndOtherCommandsWaitForLogin() {
		String frozen = run("join Steve 1.1.1.1", "Steve hello", "Steve /spawn");
		// Neither the chat line nor the unknown command may reach the server before login.
		assertFalse(frozen.contains("<Steve> hello") || frozen.contains("Unknown command."));
		assertHas(frozen, "Please first login!");
		assertHas(run("Steve /register abc abc", "Steve /login abc", "Steve hello", "Steve /spawn"), "<Steve> hello",
				"Unknown command.");
	}

	@Test
	void accountsSurviveARestart() throws Exception {
		registerAndLogIn();
		server.stop();
		// Calling start again reuses the same folder, so the second Server must read back the
		// accounts that the first one saved on stop.
		start();
		assertHas(run("join Steve 1.1.1.1"), "loged with you IP address!");
		assertHas(run("quit Steve", "join Steve 2.2.2.2", "Steve /login abc"), "Successfully logged in!");
	}
}
