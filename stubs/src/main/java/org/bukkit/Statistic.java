// Stand-in for the Minecraft server's Bukkit API: the player statistics SignBoard reads.
package org.bukkit;

public enum Statistic {
    TIME_SINCE_DEATH, MOB_KILLS, PLAYER_KILLS, DEATHS
}
