package io.github.bravizo.signboard;

import be.maximvdw.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public class MVdwAPI extends PluginDependent {

    public MVdwAPI (SignBoard plugin) {
        super( plugin );
    }

    // Replace MVdW placeholders in the given line when MVdWPlaceholderAPI is enabled;
    // otherwise the line is returned unchanged
    public String replaceMVdwVariables(Player player, String line) {
        // This is checked on every call, so placeholders are replaced only while
        // MVdWPlaceholderAPI is enabled at that moment.
        if (getServer().getPluginManager().isPluginEnabled("MVdWPlaceholderAPI")) {
            line = PlaceholderAPI.replacePlaceholders(player, line);
        }
        return line;
    }

}
