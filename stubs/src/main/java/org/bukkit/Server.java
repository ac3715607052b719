// Stand-in for the Minecraft server's Bukkit API: the server itself, kept small. It holds the
// worlds, players, plug-ins, commands and scheduler; the host (standin.Runner or a test) drives
// it: players join and quit, worlds load, ticks pass. Everything said is handed to one printer.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {

    private final File folder;
    private final Consumer<String> printer;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<String, World>();
    private final Map<UUID, Player> online = new LinkedHashMap<UUID, Player>();
    private final Map<UUID, String> knownNames = new HashMap<UUID, String>();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final List<String> dispatched = new ArrayList<String>();
    private final List<Throwable> errors = new ArrayList<Throwable>();

    /** A server in the given folder, with the world named "world" loaded; it becomes Bukkit's server. */
    public Server(File folder, Consumer<String> printer) {
        this.folder = folder;
        this.printer = printer;
        Bukkit.setServer(this);
        worlds.put("world", restore(new World("world")));
    }

    public String getVersion() {
        return "stand-in (MC: 1.12.2)";
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** A new list each call. */
    public List<World> getWorlds() {
        return new ArrayList<World>(worlds.values());
    }

    /**
     * Fixed at 20; a real server reads max-players from server.properties.
     */
    public int getMaxPlayers() {
        return 20;
    }

    /**
     * A copy, unlike Bukkit's unmodifiable live view, so later joins and quits do not show in it.
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<Player>(online.values());
    }

    /** The online player with that UUID, else a record that knows the name if they ever joined. */
    public OfflinePlayer getOfflinePlayer(final UUID id) {
        Player player = online.get(id);
        if (player != null) {
            return player;
        }
        final String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof OfflinePlayer && id.equals(((OfflinePlayer) other).getUniqueId());
            }

            @Override
            public int hashCode() {
                return id.hashCode();
            }
        };
    }

    /**
     * Always plugins/update here; a real server takes the folder name from bukkit.yml's
     * update-folder setting.
     */
    public File getUpdateFolderFile() {
        return new File(getPluginsFolder(), "update");
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs the command line (no slash) as the sender; a command no plug-in owns is unknown. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Unlike a real server, this prints and records every dispatched command, even an unknown
        // one.
        String line = "[" + (sender instanceof Player ? sender.getName() : "console") + " runs] " + commandLine;
        dispatched.add(line);
        print(line);
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | Error e) {
            reportError("Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // === Host side

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public void registerCommand(String label, PluginCommand command) {
        commands.put(label.toLowerCase(), command);
    }

    /** Loads the world as saved (then WorldLoadEvent), unless one of its name is loaded already. */
    public void loadWorld(World world) {
        if (!worlds.containsKey(world.getName())) {
            worlds.put(world.getName(), restore(world));
            pluginManager.callEvent(new WorldLoadEvent(world));
        }
    }

    /** The server stops: its plug-ins are disabled, then each world is saved in worlds/NAME.yml. */
    public void stop() {
        pluginManager.disablePlugins();
        for (World world : worlds.values()) {
            world.save(new File(folder, "worlds/" + world.getName() + ".yml"));
        }
    }

    /** The world gets back what was saved of it; each living entity that comes back is told with its ID. */
    private World restore(World world) {
        for (Entity entity : world.load(new File(folder, "worlds/" + world.getName() + ".yml"))) {
            print("[console] " + entity.getType() + " loaded with ID " + entity.getEntityId());
        }
        return world;
    }

    /**
     * The player joins (PlayerJoinEvent) standing at 0.5 64 0.5 in "world", looking south; an
     * operator is one before the event. A player already online stays as they are.
     */
    public Player join(String name, boolean op) {
        Player player = getPlayer(name);
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new Player(new Location(worlds.get("world"), 0.5, 64, 0.5), name, id);
            player.setOp(op);
            knownNames.put(id, name);
            online.put(id, player);
            player.getWorld().addEntity(player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.remove();
    }

    public Player getPlayer(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Any entity of any world with that entity id, or null. */
    public Entity getEntity(int entityId) {
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getEntityId() == entityId) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** One tick passes: tasks due run and the online players live a tick longer. */
    public void tick() {
        // Only this statistic advances per tick here; a real server advances others too, such as
        // play time.
        scheduler.tick();
        for (Player player : getOnlinePlayers()) {
            player.incrementStatistic(Statistic.TIME_SINCE_DEATH);
        }
    }

    public void print(String line) {
        printer.accept(line);
    }

    /** Tells the console and keeps the error, as a server logs what a plug-in throws. */
    public void reportError(String what, Throwable error) {
        errors.add(error);
        print("[console] " + what + ": " + error);
        error.printStackTrace();
    }

    public List<Throwable> getErrors() {
        return errors;
    }

    /** Every command dispatched, as "[NAME runs] COMMAND" or "[console runs] COMMAND". */
    public List<String> getDispatchedCommands() {
        return dispatched;
    }
}
