// Stand-in for a Minecraft server running Bukkit, not a real one: it loads one plug-in, fires player
// events and dispatches commands for the lines typed on its console, and prints all that players are sent.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final File dir;

	private final PrintStream out;

	private final PluginManager pluginManager = new PluginManager();

	private final Map<String, Player> players = new HashMap<String, Player>();

	private final Map<String, Location> positions = new HashMap<String, Location>();

	private JavaPlugin plugin;

	private Map<?, ?> commands;

	public Server(File dir, PrintStream out) {
		this.dir = dir;
		this.out = out;
	}

	// args[0]: the plug-in's jar or classes folder; config.yml is kept under plugins/ in the working directory
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			server.run(line);
		}
		server.stop();
	}

	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		Map<?, ?> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		commands = (Map<?, ?>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.setDataFolder(new File(dir, "plugins/" + description.get("name")));
		Bukkit.setServer(this);
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	public void run(String line) {
		String[] words = line.trim().split(" +", 2);
		if (words.length < 2) {
			return;
		}
		if (words[0].equals("join")) {
			String[] args = words[1].split(" +");
			join(args[0], args[1]);
			return;
		}
		String name = words[0].equals("quit") || words[0].equals("move") ? words[1] : words[0];
		Player player = players.get(name);
		if (player == null) {
			print(name + " is not online");
		} else if (words[0].equals("quit")) {
			quit(name);
		} else if (words[0].equals("move")) {
			move(player);
		} else if (words[1].startsWith("/")) {
			command(player, words[1].substring(1).split(" +"));
		} else {
			chat(player, words[1]);
		}
	}

	private void join(String name, String address) {
		Player player = new Player(name, InetSocketAddress.createUnresolved(address, 25565), this);
		players.put(name, player);
		positions.put(name, new Location(0, 64, 0));
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public void quit(String name) {
		pluginManager.callEvent(new PlayerQuitEvent(players.remove(name)));
	}

	private void move(Player player) {
		Location from = positions.get(player.getName());
		PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.x + 1, from.y, from.z));
		pluginManager.callEvent(event);
		// In this stub a cancelled move still goes to getTo, unlike Bukkit, which sends the player
		// back to the from location.
		positions.put(player.getName(), event.getTo());
		print(player.getName() + " is at " + event.getTo());
	}

	private void command(Player player, String[] words) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + String.join(" ", words));
		pluginManager.callEvent(event);
		if (event.isCancelled()) {
			return;
		}
		if (getCommand(words[0]) != null) {
			// The result of onCommand is ignored here, unlike Bukkit, which sends the command's
			// usage from plugin.yml when it is false.
			plugin.onCommand(player, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		} else {
			player.sendMessage("Unknown command.");
		}
	}

	private void chat(Player player, String message) {
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) {
			print("<" + player.getName() + "> " + event.getMessage());
		}
	}

	public Command getCommand(String name) {
		return commands.containsKey(name.toLowerCase()) ? new Command() : null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ConsoleCommandSender getConsoleSender() {
		return message -> print("[console] " + message);
	}

	// what players and the console are sent, without colour codes
	public void print(String line) {
		out.println(line.replaceAll("\u00A7.", ""));
	}
}
