// Stand-in for the Minecraft server's Bukkit API: the static door to the running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Called by each new stand-in server, so the last one started is the one served. */
    public static void setServer(Server newServer) {
        // This overwrites; real Bukkit throws if already set.
        server = newServer;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }
}
