// Stand-in for the FeatherBoard plug-in (a scoreboard plug-in, not served by any registry), plain:
// each joining player gets a scoreboard of their own whose sidebar, titled FeatherBoard, has one
// line, the player's name. "fb off" takes it away (a new empty scoreboard), "fb on" gives it back;
// each tells the player so, unless -s follows.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class FeatherBoard extends JavaPlugin implements Listener, CommandExecutor {

    private final Map<Player, Scoreboard> boards = new HashMap<Player, Scoreboard>();

    @Override
    public void onEnable() {
        PluginCommand fb = new PluginCommand("fb", this, "Usage: /<command> on|off [-s]");
        fb.setExecutor(this);
        getServer().registerCommand("fb", fb);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Scoreboard board = getServer().getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective("featherboard", "dummy");
        objective.setDisplayName("FeatherBoard");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        objective.getScore(event.getPlayer().getName()).setScore(1);
        boards.put(event.getPlayer(), board);
        event.getPlayer().setScoreboard(board);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player) || args.length == 0 || !Arrays.asList("on", "off").contains(args[0])) {
            return false;
        }
        Player player = (Player) sender;
        player.setScoreboard(args[0].equals("on") ? boards.get(player) : getServer().getScoreboardManager().getNewScoreboard());
        if (!Arrays.asList(args).contains("-s")) {
            player.sendMessage("FeatherBoard " + args[0]);
        }
        return true;
    }
}
