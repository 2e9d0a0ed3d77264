/*
 * Runs a Bukkit plugin that holds each joining player in place until they register or log in with
 * a password. It also supports an optional pin, which unlocks an account after ten failed logins.
 * Account data lives in the plugin config under Accounts.<player name>, with the keys Password,
 * Salt, Pin, Lock, IP and T (the failed-login count). Two in-memory name lists carry session
 * state: frozen players cannot move, chat or run other plugins' commands, and loged players have
 * passed a password or IP check. onJoin fills these lists, onCommand moves players between them,
 * and onQuit clears both.
 */
package me.plugins;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin main class and its own event listener, because onEnable registers this
 * instance for the handlers below.
 */
public class Login extends JavaPlugin implements Listener {

	/**
	 * Put in front of every chat message this plugin sends.
	 */
	private String prefix = ChatColor.DARK_RED + "[" + ChatColor.DARK_AQUA + "Login" + ChatColor.DARK_RED + "] ";

	/**
	 * Names, not Player objects, of players whose movement, chat and unrelated commands are
	 * blocked; onMove, onChat and onCmd test membership.
	 */
	ArrayList<String> frozen = new ArrayList<String>();

	/**
	 * Names of players logged in this session, by password or by matching IP; /changepin,
	 * /changepassword, /pin and /logout require membership.
	 */
	ArrayList<String> loged = new ArrayList<String>();

	public void onEnable() {
		// Without this registration none of the @EventHandler methods run, so nobody would be
		// frozen; the console lines that follow are only a banner.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);

		ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

		console.sendMessage(ChatColor.GREEN + "----------------------");
		console.sendMessage(ChatColor.GREEN + "----------------------");
		console.sendMessage(ChatColor.AQUA + "Login System Pro activated!");
		console.sendMessage(ChatColor.RED + "Made by ExampleDev!");
		console.sendMessage(ChatColor.DARK_AQUA + "Version: 6.0");
		console.sendMessage(ChatColor.GREEN + "----------------------");
		console.sendMessage(ChatColor.GREEN + "----------------------");

	}

	public void onDisable() {

		ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

		console.sendMessage(ChatColor.GREEN + "----------------------");
		console.sendMessage(ChatColor.GREEN + "----------------------");
		console.sendMessage(ChatColor.AQUA + "Login System Pro disabled!");
		console.sendMessage(ChatColor.RED + "Made by ExampleDev!");
		console.sendMessage(ChatColor.DARK_AQUA + "Version: 6.0");
		console.sendMessage(ChatColor.GREEN + "----------------------");
		console.sendMessage(ChatColor.GREEN + "----------------------");
		// Writes the in-memory config to disk at shutdown; every change path below also saves
		// immediately.
		saveConfig();
	}

	@EventHandler
	public void onCmd(PlayerCommandPreprocessEvent e) {
		Player p = e.getPlayer();
		// The null test comes before getString(...).equals so that an account with no Lock key
		// does not throw; the same two-step check recurs below. A locked account is blocked from
		// every command, including this plugin's own, because only the pin typed in chat unlocks
		// it.
		if (getConfig().get("Accounts." + p.getName() + ".Lock") != null) {
			if (getConfig().getString("Accounts." + p.getName() + ".Lock").equals("true")) {

				p.sendMessage(
						prefix + ChatColor.DARK_RED + "You can't use commands while your account is locked! Please type your pin in chat!");
				p.sendTitle("", ChatColor.DARK_RED + "Locked!", 1, 40, 1);
				e.setCancelled(true);
			}
		}
		// other commands wait for the login; this plug-in's own commands answer for themselves
		if (frozen.contains(p.getName()) && !e.isCancelled() && getCommand(e.getMessage().substring(1).split(" ")[0]) == null) {
			// Reached only for a frozen player whose command word, such as "spawn" from "/spawn
			// home", is not a command declared by this plugin, so /login and /register still get
			// through.
			p.sendMessage(prefix + ChatColor.DARK_RED + "Please first login!");
			e.setCancelled(true);
		}
	}

	@EventHandler
	public void onJoin(final PlayerJoinEvent e) {
		final Player p = e.getPlayer();
		
		// The checks run in a fixed order. A locked account is frozen for its pin and returns
		// early, which skips the IP login below, so reconnecting from the same address does not
		// bypass the lock.
		if (getConfig().get("Accounts." + p.getName() + ".Lock") != null) {
			if (getConfig().getString("Accounts." + p.getName() + ".Lock").equals("true")) {
				// frozen players are the ones whose chat is read as a pin
				frozen.add(p.getName());
				p.sendMessage(prefix + ChatColor.DARK_RED + "Account is locked!");
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please type your pin in chat!");
				p.sendTitle("", ChatColor.DARK_RED + "Locked!", 1, 40, 1);
				return;
			}
		}
		if (getConfig().get("Accounts." + p.getName() + ".IP") != null) {
			// Compares the host name saved at the last successful /login with this connection's
			// host name; a match logs the player in with no password and no freezing.
			if (getConfig().get("Accounts." + p.getName() + ".IP").equals(p.getAddress().getHostName())) {
				loged.add(p.getName());
				p.sendMessage(prefix + ChatColor.GREEN + "You have been loged with you IP address!");
				p.sendTitle("", ChatColor.GREEN + "You have been loged with you IP address!", 1, 40, 1);
				return;
			}
		}
		
		// Any player not handled above stays frozen until a successful /login, and the prompt
		// depends on whether a password is stored.
		frozen.add(p.getName());
		if (getConfig().get("Accounts." + p.getName() + ".Password") != null) {
			p.sendMessage(prefix + ChatColor.DARK_RED + "Please login! /login <password>");
			p.sendTitle("", ChatColor.DARK_RED + "Please login!", 1, 40, 1);
		} else {
			p.sendMessage(prefix + ChatColor.DARK_RED + "Please register! /register <password> <password>");
			p.sendTitle("", ChatColor.DARK_RED + "Please register!", 1, 40, 1);
		}
		// Resets the failed-attempt counter for players who reach this point, so the ten-try limit
		// in /login starts fresh at each such join.
		getConfig().set("Accounts." + p.getName() + ".T", 0);
		saveConfig();
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		// Clears both session lists so that a rejoin goes through onJoin's checks again.
		if (frozen.contains(p.getName())) {
			frozen.remove(p.getName());
		}
		if (loged.contains(p.getName())) {
			loged.remove(p.getName());
		}

	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		Player p = e.getPlayer();
		if (frozen.contains(p.getName())) {
			// Setting the destination back to the origin keeps the player in place. The prompt
			// below is re-sent on every move event, so it repeats as long as the player tries to
			// walk.
			e.setTo(e.getFrom());
			if (getConfig().get("Accounts." + p.getName() + ".Lock") != null) {
				if (getConfig().getString("Accounts." + p.getName() + ".Lock").equals("true")) {
					p.sendMessage(prefix + ChatColor.DARK_RED + "Please type your pin in chat!");
					p.sendTitle("", ChatColor.DARK_RED + "Locked!", 1, 40, 1);
					return;
				}
			}

			if (getConfig().get("Accounts." + p.getName() + ".Password") != null) {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please login! /login <password>");
				p.sendTitle("", ChatColor.DARK_RED + "Please login!", 1, 40, 1);
			} else {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please register! /register <password> <password>");
				p.sendTitle("", ChatColor.DARK_RED + "Please register!", 1, 40, 1);
			}

		}
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		if (frozen.contains(p.getName())) {
			// Chat from a frozen player is never broadcast; for a locked account the message is
			// read as the pin.
			e.setCancelled(true);

			if (getConfig().get("Accounts." + p.getName() + ".Lock") != null) {
				if (getConfig().getString("Accounts." + p.getName() + ".Lock").equals("true")) {

					// Compares the exact typed text with the stored pin, which /pin and /changepin
					// save as the string the player gave; a missing Pin never matches.
					if (e.getMessage().equals(getConfig().get("Accounts." + p.getName() + ".Pin"))) {
						p.sendMessage(prefix + ChatColor.GREEN + "Accoutn is unlocked now!");
						p.sendMessage(prefix + ChatColor.GOLD + "Please login! /login <password>!");
						p.sendTitle("", ChatColor.GREEN + "Your account is unlocked now!", 1, 40, 1);
						// Clearing Lock leaves the player frozen, so they still have to /login
						// afterwards.
						getConfig().set("Accounts." + p.getName() + ".Lock", "false");
						saveConfig();
						return;
					} else {
						p.sendMessage(prefix + ChatColor.DARK_RED + "Wrong pin! Try again!");
						p.sendTitle("", ChatColor.DARK_RED + "Wrong pin! Try again!", 1, 40, 1);
						return;
					}
				}
			}

			// A frozen player whose account is not locked is only reminded how to log in or
			// register.
			if (getConfig().get("Accounts." + p.getName() + ".Password") != null) {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please login! /login <password>");
				p.sendTitle("", ChatColor.DARK_RED + "Please login!", 1, 40, 1);
			} else {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please register! /register <password> <password>");
				p.sendTitle("", ChatColor.DARK_RED + "Please register!", 1, 40, 1);
			}

		}
	}

	/**
	 * Dispatches on the label the player typed. Console senders are refused before any config
	 * lookup, and a label that no block handles returns false.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		if (!(sender instanceof Player)) {
			sender.sendMessage(prefix + ChatColor.DARK_RED + "Only players can use this command!");
			return true;
		}
		Player p = (Player) sender;

		// While Lock is "true", none of these commands run, /login included; the pin in chat is
		// the only way out.
		if (getConfig().get("Accounts." + p.getName() + ".Lock") != null) {
			if (getConfig().getString("Accounts." + p.getName() + ".Lock").equals("true")) {

				p.sendMessage(prefix + ChatColor.DARK_RED + "Please type ur pin in chat!");
				p.sendTitle("", ChatColor.DARK_RED + "Locked!", 1, 40, 1);
				return true;
			}
		}

		// Requires a login and two arguments, the current pin and then the new one.
		if (commandLabel.equalsIgnoreCase("changepin")) {

			if (!loged.contains(p.getName())) {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please first login!");
				return true;
			}

			if (args.length < 2) {
				p.sendMessage(prefix + ChatColor.GOLD + "Try /changepin <currentpin> <newpin>");
				return true;
			}
			if (loged.contains(p.getName())) {

				// check if he has pin
				if (getConfig().get("Accounts." + p.getName() + ".Pin") != null) {

					// verification
					if (args[0].equals(getConfig().get("Accounts." + p.getName() + ".Pin"))) {
						// The pin is replaced only when the first argument matches the stored one.
						// No 4-8 length test is applied here, unlike /pin.
						getConfig().set("Accounts." + p.getName() + ".Pin", args[1]);
						saveConfig();
						p.sendMessage(
								prefix + ChatColor.GREEN + "Successfully changed pin to: " + ChatColor.DARK_RED + args[1]);
						p.sendMessage(prefix + ChatColor.GOLD + "Remember it");
					} else {
						// pin is wrong
						p.sendMessage(prefix + ChatColor.DARK_RED + "Wrong pin!");
					}

				} else {
					p.sendMessage(prefix + ChatColor.GOLD + "You don't have pin! Set pin please! /pin <pin>");
				}
			} else {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please login!");
			}
		}
		// Takes the new password first and the current pin second, so an account without a pin
		// cannot change its password.
		if (commandLabel.equalsIgnoreCase("changepassword")) {

			if (!loged.contains(p.getName())) {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please first login!");
				return true;
			}

			// check length
			if (args.length < 2) {
				sender.sendMessage(prefix + ChatColor.GOLD + "/changepassword <newpassword> <currentpin>");
				return true;
			}
			if (getConfig().get("Accounts." + p.getName() + ".Pin") != null) {

				// check pin
				if (args[1].equals(getConfig().get("Accounts." + p.getName() + ".Pin"))) {
					// setPassword also draws a fresh salt, and saveConfig is needed because
					// setPassword does not save.
					setPassword(p.getName(), args[0]);
					saveConfig();
					p.sendMessage(prefix + ChatColor.GREEN + "Successfully changed password. New password: "
							+ ChatColor.DARK_RED + args[0]);
					return true;
				} else {
					p.sendMessage(prefix + ChatColor.DARK_RED + "Wrong pin!");
					return true;
				}
			}
			p.sendMessage(prefix + ChatColor.GOLD + "You don't have pin. Please set it! /pin <pin>");
		}
		// Sets a first pin only; an existing pin must go through /changepin.
		if (commandLabel.equalsIgnoreCase("pin")) {
			if (loged.contains(p.getName())) {
				// check length
				if (args.length < 1) {
					p.sendMessage(prefix + ChatColor.GOLD + "Try /pin <pin>. 4-8 nubmers!");
					return true;
				}

				// Only the length is tested: for example "1234" passes and "123" is refused.
				if (args[0].length() < 4 || args[0].length() > 8) {
					p.sendMessage(prefix + ChatColor.GOLD + "Pin must be 4-8 numbers!");
				} else {
					// lenght is okay

					// check if he has pin !
					if (getConfig().get("Accounts." + p.getName() + ".Pin") != null) {
						p.sendMessage(prefix + ChatColor.DARK_RED
								+ "You already have pin! If you want to chage them type /changepin <currentpin> <newpin>");
					} else {
						// seting pin
						getConfig().set("Accounts." + p.getName() + ".Pin", args[0]);
						saveConfig();
						p.sendMessage(prefix + ChatColor.GREEN + "Successfully set pin to: " + ChatColor.DARK_RED
								+ args[0] + ChatColor.GREEN + " ! Remember this pin!");
					}
				}

			} else {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please login!");
			}
		}
		// Moves the player from loged back to frozen and resets the counter, while the stored IP
		// stays, so the next join can still log in by address.
		if (commandLabel.equalsIgnoreCase("logout")) {
			if (loged.contains(p.getName())) {
				frozen.add(p.getName());
				loged.remove(p.getName());
				p.sendMessage(prefix + ChatColor.GREEN + "Successfully loged out!");
				getConfig().set("Accounts." + p.getName() + ".T", 0);
				saveConfig();
				return true;
			}
			p.sendMessage(prefix + ChatColor.DARK_RED + "You aren't loged in!");
			return true;
		}
		// Ends early for players already logged in and for accounts with no stored password.
		if (commandLabel.equalsIgnoreCase("login")) {

			if (loged.contains(p.getName())) {
				p.sendMessage(prefix + ChatColor.DARK_RED + "You are already logged in!");
				return true;
			}

			if (getConfig().get("Accounts." + p.getName() + ".Password") == null) {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Please register! /register <password> <password>");
				return true;
			}
			if (args.length >= 1) {

				// On success the player moves from frozen to loged, the counter resets, and the
				// current host name is stored for IP login at the next join.
				if (checkPassword(p.getName(), args[0])) {
					p.sendMessage(prefix + ChatColor.GREEN + "Successfully logged in!");
					p.sendTitle("", ChatColor.GREEN + "Successfully logged in!", 1, 40, 1);
					loged.add(p.getName());

					frozen.remove(p.getName());
					getConfig().set("Accounts." + p.getName() + ".T", 0);
					getConfig().set("Accounts." + p.getName() + ".IP", p.getAddress().getHostName());
					// Re-hashing on each login gives the password a new salt and converts an
					// account still holding plain text (see checkPassword) to the hashed form.
					setPassword(p.getName(), args[0]);
					saveConfig();
					if (getConfig().get("Accounts." + p.getName() + ".Pin") == null) {
						p.sendMessage(
								prefix + ChatColor.GOLD + "Set pin /pin <pin> to secure your account!");
					}
					return true;
				} else {
					// pasword is wrong
					int tries = getConfig().getInt("Accounts." + p.getName() + ".T");

					// getInt returns 0 when T is absent, so the count runs from 0 to 9. For
					// example, with T at 9 the tenth wrong password kicks the player instead of
					// counting to 10, and T returns to 0.
					if (tries == 9) {
						// only a pin typed in chat lifts the lock, so an account without one is not locked
						boolean pin = getConfig().get("Accounts." + p.getName() + ".Pin") != null;
						p.kickPlayer(prefix + ChatColor.DARK_RED + "Too much wrong passwords!" + (pin ? " Account is locked!" : ""));
						getConfig().set("Accounts." + p.getName() + ".T", 0);
						if (pin) {
							getConfig().set("Accounts." + p.getName() + ".Lock", "true");
						}
						saveConfig();
						return true;
					}

					// Stores the incremented count at once so that it survives a disconnect before
					// the next try.
					getConfig().set("Accounts." + p.getName() + ".T", tries + 1);
					saveConfig();
					p.sendMessage(
							prefix + ChatColor.DARK_RED + "Wrong password! Try again! Attempts: " + (tries + 1) + "/10");
					p.sendTitle(ChatColor.DARK_RED + "Wrong password!", ChatColor.RED + "Try again! Attempts: "
							+ (tries + 1) + "/10", 1, 40, 1);
				}
				return true;
			} else {
				p.sendMessage(prefix + ChatColor.DARK_RED + "Try /login <password>");
			}

		}
		// Registering stores the hashed password but neither logs the player in nor unfreezes
		// them, so /login must follow.
		if (commandLabel.equalsIgnoreCase("register")) {

			// check if they are already registred

			if (getConfig().get("Accounts." + p.getName() + ".Password") != null) {
				p.sendMessage(
						prefix + ChatColor.DARK_RED + "You are already registered! Try /login <password>!");
				return true;
			}
			if (args.length >= 2) {

				if (args[0].equals(args[1])) {
					setPassword(p.getName(), args[0]);
					saveConfig();
					p.sendMessage(
							prefix + ChatColor.GREEN + "Successfully registered!\nNow use /login <password>!");
					return true;

				} else {

					p.sendMessage(prefix + ChatColor.DARK_RED
							+ "Passwords do not match!\n Try /register <password> <password>");
					return true;
				}
			} else {
				p.sendMessage(prefix + ChatColor.DARK_RED + "/register <password> <password>");
				return true;
			}

		}

		// Reached for labels handled by none of the blocks above and for blocks that finish
		// without returning.
		return false;
	}

	// passwords are kept as a salted PBKDF2 hash
	private void setPassword(String name, String password) {
		// Each call uses a new random 16-byte salt. Salt and Password are both stored as Base64
		// strings, and callers must call saveConfig themselves.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		getConfig().set("Accounts." + name + ".Salt", Base64.getEncoder().encodeToString(salt));
		getConfig().set("Accounts." + name + ".Password", hash(password, salt));
	}

	private boolean checkPassword(String name, String password) {
		// Rehashes the attempt with the stored salt and compares the resulting Base64 strings.
		String salt = getConfig().getString("Accounts." + name + ".Salt");
		String stored = getConfig().getString("Accounts." + name + ".Password");
		if (salt == null) {
			// an account saved before passwords were hashed; its next login hashes it
			return password.equals(stored);
		}
		// The same salt and parameters as setPassword produce the same hash, so equal strings mean
		// the same password.
		return hash(password, Base64.getDecoder().decode(salt)).equals(stored);
	}

	/**
	 * Derives a 256-bit PBKDF2-HMAC-SHA256 key with 65536 iterations and returns it as Base64.
	 * Changing any of these parameters would stop every stored hash from matching.
	 */
	private String hash(String password, byte[] salt) {
		try {
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded());
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked so that callers need no throws clause; a failure here aborts the
			// command that called it.
			throw new IllegalStateException(e);
		}
	}
}
