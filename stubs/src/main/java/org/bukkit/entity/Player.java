// Stand-in for the Bukkit API: a player online on the stand-in server, whose messages it prints.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

	private final String name;

	private final InetSocketAddress address;

	private final Server server;

	public Player(String name, InetSocketAddress address, Server server) {
		this.name = name;
		this.address = address;
		this.server = server;
	}

	public String getName() {
		return name;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	/**
	 * The fade times are ignored here, unlike Bukkit, which shows the title for those ticks.
	 */
	public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		server.print("[" + name + "] title: " + (title + " " + subtitle).trim());
	}

	public void kickPlayer(String message) {
		server.print("[" + name + "] kicked: " + message);
		server.quit(name);
	}
}
