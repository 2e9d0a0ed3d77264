// Stand-in for the Bukkit API: a command named in plugin.yml.
package org.bukkit.command;

public class Command {
}
