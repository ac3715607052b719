// Stand-in for the Minecraft server's Bukkit API: a player, online or (when spawned) an NPC;
// what they are told is printed by the server.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {

    private final String name;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
    private Scoreboard scoreboard = Bukkit.getServer().getScoreboardManager().getMainScoreboard();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Statistic, Integer> statistics = new EnumMap<Statistic, Integer>(Statistic.class);

    public Player(Location location, String name, UUID uniqueId) {
        super(location, EntityType.PLAYER, uniqueId);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    /** Explicit grants first, then the defaults the plug-ins declare, then op. */
    @Override
    public boolean hasPermission(String node) {
        Boolean granted = permissions.get(node);
        if (granted != null) {
            return granted;
        }
        String declared = Bukkit.getServer().getPluginManager().getPermissionDefault(node);
        if (declared == null || declared.equalsIgnoreCase("op")) {
            return op;
        }
        if (declared.equalsIgnoreCase("not op")) {
            return !op;
        }
        return Boolean.parseBoolean(declared);
    }

    /** Host side: grants or denies a permission. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public void sendMessage(String message) {
        // Only prints the line, tagged with the player's name, to the server's output; Bukkit
        // sends the message to the player's client.
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public int getStatistic(Statistic statistic) {
        Integer value = statistics.get(statistic);
        return value == null ? 0 : value;
    }

    /**
     * Stores any value for any statistic, where Bukkit throws IllegalArgumentException for a
     * negative value or a statistic that needs a block, item or entity.
     */
    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    public void incrementStatistic(Statistic statistic) {
        setStatistic(statistic, getStatistic(statistic) + 1);
    }
}
