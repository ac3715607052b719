// Stand-in for the MVdWPlaceholderAPI plug-in (not served by any registry): replaces {player} and
// {world} with the player's own data; other text stays.
package be.maximvdw.placeholderapi;

import org.bukkit.entity.Player;

public class PlaceholderAPI {

    public static String replacePlaceholders(Player player, String text) {
        return text.replace("{player}", player.getName()).replace("{world}", player.getWorld().getName());
    }
}
