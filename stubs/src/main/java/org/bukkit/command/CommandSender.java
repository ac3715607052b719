// Stand-in for the Minecraft server's Bukkit API: who types a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String node);
}
