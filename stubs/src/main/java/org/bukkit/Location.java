// Stand-in for the Bukkit API: a block position, as the stand-in server moves players.
package org.bukkit;

public class Location {

	final int x, y, z;

	public Location(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public String toString() {
		return x + " " + y + " " + z;
	}
}
