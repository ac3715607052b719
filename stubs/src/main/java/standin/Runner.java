// The start: a host runner that plays the Minecraft server's part on the stand-in server. It
// loads a plug-in jar (plugin.yml, data folder plugins/<name> under the server folder, onEnable),
// then reads host lines from standard input, one action each, and prints what players and the
// console are told; five ticks pass after every line. End of input or "stop": onDisable, the
// worlds are saved in the server folder (worlds/NAME.yml, back at the next start), then exit.
//
//   java -jar stubs/target/stubs-1.1.0-host.jar PLUGIN.jar [SERVER_FOLDER [OTHER_PLUGIN ...]]
//
// Other plug-ins, enabled first: Vault, PlaceholderAPI, MVdWPlaceholderAPI, FeatherBoard.
//
// Host lines: join NAME [op] | as NAME | quit | at X Y Z [WORLD] | look X Y Z | look ID
// | block X Y Z MATERIAL | sign X Y Z post|wall LINE1|LINE2|LINE3|LINE4 | break X Y Z
// | click X Y Z | spawn TYPE X Y Z | hit ID [arrow] | kill ID | world NAME
// | perm NODE true|false | money NAME AMOUNT | tick [N] | /COMMAND | console COMMAND | show | stop
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class Runner {

    private final Server server;
    private final Map<Player, String> sidebars = new HashMap<Player, String>();
    private Player actor;

    public Runner(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar stubs-1.1.0-host.jar PLUGIN.jar [SERVER_FOLDER [OTHER_PLUGIN ...]]");
            System.exit(2);
        }
        Server server = new Server(new File(args.length > 1 ? args[1] : "server"), new Consumer<String>() {
            @Override
            public void accept(String line) {
                // Colour codes, a § and the character after it, are stripped here, where a real
                // server's console shows them as colours.
                System.out.println(line.replaceAll("\u00a7.", ""));
            }
        });
        for (int i = 2; i < args.length; i++) {
            startPlugin(server, args[i]);
        }
        PluginManager plugins = server.getPluginManager();
        plugins.enablePlugin(plugins.loadPlugin(new File(args[0])));
        Runner runner = new Runner(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                runner.run(line);
            } catch (RuntimeException e) {
                server.print("[host] cannot do '" + line + "': " + e);
            }
            runner.tick(5);
        }
        server.stop();
    }

    /** The stand-in plug-in of that name, enabled: Vault, PlaceholderAPI, MVdWPlaceholderAPI or FeatherBoard. */
    public static void startPlugin(Server server, String name) {
        if (!Arrays.asList("Vault", "PlaceholderAPI", "MVdWPlaceholderAPI", "FeatherBoard").contains(name)) {
            throw new IllegalArgumentException("no stand-in plug-in named " + name);
        }
        JavaPlugin plugin = name.equals("Vault") ? new Vault() : name.equals("FeatherBoard") ? new FeatherBoard() : new JavaPlugin();
        plugin.init(server, new PluginDescriptionFile(name, "1.0", null), new File(server.getPluginsFolder(), name), null);
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Does what one host line says. */
    public void run(String line) {
        String[] words = line.split(" +");
        if (line.startsWith("/")) {
            server.dispatchCommand(actor(), line.substring(1));
            return;
        }
        switch (words[0]) {
        case "join":
            actor = server.join(words[1], words.length > 2 && words[2].equals("op"));
            sidebars.putIfAbsent(actor, "(none)");
            server.print("[console] " + actor.getName() + " joined with ID " + actor.getEntityId());
            break;
        case "as":
            actor = server.getPlayer(words[1]);
            actor();
            break;
        case "quit":
            server.quit(actor());
            sidebars.remove(actor);
            actor = null;
            break;
        case "at":
            Location now = actor().getLocation();
            World to = words.length > 4 ? server.getWorld(words[4]) : now.getWorld();
            if (to == null) {
                throw new IllegalArgumentException("no world loaded named " + words[4]);
            }
            actor.teleport(new Location(to, number(words[1]), number(words[2]), number(words[3]), now.getYaw(), now.getPitch()));
            break;
        case "look":
            Vector target = words.length == 2 ? living(words[1]).getEyeLocation().toVector()
                    : new Vector(number(words[1]) + 0.5, number(words[2]) + 0.5, number(words[3]) + 0.5);
            Location eyes = actor().getEyeLocation();
            actor.teleport(actor.getLocation().setDirection(target.subtract(eyes.toVector())));
            break;
        case "block":
            block(words, 1).setType(Material.valueOf(words[4].toUpperCase()));
            break;
        case "sign":
            placeSign(line.split(" +", 6));
            break;
        case "break":
            BlockBreakEvent breaking = new BlockBreakEvent(block(words, 1), actor());
            server.getPluginManager().callEvent(breaking);
            if (!breaking.isCancelled()) {
                breaking.getBlock().setType(Material.AIR);
            }
            break;
        case "click":
            server.getPluginManager().callEvent(new PlayerInteractEvent(actor(), block(words, 1)));
            break;
        case "spawn":
            Entity spawned = world().spawnEntity(new Location(world(), number(words[2]), number(words[3]), number(words[4])),
                    EntityType.valueOf(words[1].toUpperCase()));
            server.print("[console] " + spawned.getType() + " spawned with ID " + spawned.getEntityId());
            break;
        case "hit":
            if (words.length > 2 && words[2].equals("arrow")) {
                // The arrow never flies here: the target takes 1 damage from it at once, and then
                // it is removed. On a real server, an arrow's damage depends on its speed.
                Projectile arrow = (Projectile) world().spawnEntity(actor().getEyeLocation(), EntityType.ARROW);
                arrow.setShooter(actor);
                living(words[1]).damage(1, arrow);
                arrow.remove();
            } else {
                living(words[1]).damage(1, actor());
            }
            break;
        case "kill":
            LivingEntity victim = living(words[1]);
            victim.damage(victim.getHealth(), actor());
            break;
        case "world":
            server.loadWorld(new World(words[1]));
            break;
        case "perm":
            actor().setPermission(words[1], Boolean.parseBoolean(words[2]));
            break;
        case "money":
            Vault vault = (Vault) server.getPluginManager().getPlugin("Vault");
            if (vault == null || server.getPlayer(words[1]) == null) {
                throw new IllegalStateException("start with Vault and join " + words[1] + " first");
            }
            vault.setBalance(server.getPlayer(words[1]), number(words[2]));
            break;
        case "tick":
            tick(words.length > 1 ? Integer.parseInt(words[1]) : 20);
            break;
        case "console":
            server.dispatchCommand(server.getConsoleSender(), line.substring("console".length()).trim());
            break;
        case "show":
            show();
            break;
        default:
            server.print("[host] unknown line: " + line);
        }
    }

    /** Ticks pass one by one; a player's sidebar is printed whenever it changes. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            for (Player player : server.getOnlinePlayers()) {
                String shown = sidebar(player);
                if (!shown.equals(sidebars.put(player, shown))) {
                    server.print("[" + player.getName() + " sidebar] " + shown);
                }
            }
        }
    }

    private void placeSign(String[] words) {
        Block block = block(words, 1);
        block.setType(words[4].equals("wall") ? Material.WALL_SIGN : Material.SIGN_POST);
        Sign sign = (Sign) block.getState();
        String[] lines = words.length > 5 ? words[5].split("\\|", -1) : new String[0];
        for (int i = 0; i < lines.length && i < 4; i++) {
            sign.setLine(i, lines[i]);
        }
        sign.update();
        // The place event fires only after the sign and its lines are already set. If a plug-in
        // cancels it, the block becomes air, whereas a real server would restore what stood there
        // before.
        BlockPlaceEvent placing = new BlockPlaceEvent(block, actor());
        server.getPluginManager().callEvent(placing);
        if (placing.isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    private void show() {
        server.print("[" + actor().getName() + " sidebar] " + sidebar(actor));
        for (Entity entity : world().getEntities()) {
            if (!(entity instanceof Player)) {
                server.print("[entity " + entity.getEntityId() + " " + entity.getType() + "] name tag: "
                        + (entity.getCustomName() == null ? "(none)" : "'" + entity.getCustomName() + "'")
                        + (entity.isCustomNameVisible() ? ", always visible" : ""));
            }
        }
        for (Block block : world().blockTypes.keySet()) {
            if (block.getState() instanceof Sign) {
                server.print("[sign " + block.getX() + " " + block.getY() + " " + block.getZ() + "] "
                        + String.join(" | ", ((Sign) block.getState()).getLines()));
            }
        }
        for (ItemStack item : actor.getInventory()) {
            if (item != null && item.getType() == Material.WRITTEN_BOOK) {
                BookMeta book = (BookMeta) item.getItemMeta();
                server.print("[" + actor.getName() + " book] " + book.getTitle() + " by " + book.getAuthor() + ": "
                        + String.join(" // ", book.getPages()).replace("\n", " / "));
            }
        }
    }

    private static String sidebar(Player player) {
        List<String> lines = player.getScoreboard().getSidebarLines();
        return lines.isEmpty() ? "(none)" : String.join(" / ", lines);
    }

    private Player actor() {
        if (actor == null) {
            throw new IllegalStateException("no acting player: join or as NAME first");
        }
        return actor;
    }

    private World world() {
        return actor != null ? actor.getWorld() : server.getWorld("world");
    }

    private Block block(String[] words, int from) {
        return world().getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private LivingEntity living(String id) {
        Entity entity = server.getEntity(Integer.parseInt(id));
        if (!(entity instanceof LivingEntity)) {
            throw new IllegalArgumentException("no living entity with ID " + id);
        }
        return (LivingEntity) entity;
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }
}
