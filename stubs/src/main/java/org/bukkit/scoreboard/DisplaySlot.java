// Stand-in for the Minecraft server's Bukkit API: where an objective shows; only the sidebar here.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
