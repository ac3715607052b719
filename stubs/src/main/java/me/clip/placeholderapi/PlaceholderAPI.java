// Stand-in for the PlaceholderAPI plug-in (not served by any registry): replaces %placeholders%,
// or {placeholders} for the bracket form, with the player's own data; unknown ones stay.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class PlaceholderAPI {

    private static final Pattern PERCENT = Pattern.compile("%([a-zA-Z0-9_]+)%");
    private static final Pattern BRACKET = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");

    public static String setPlaceholders(Player player, String text) {
        return replace(PERCENT, player, text);
    }

    public static String setBracketPlaceholders(Player player, String text) {
        return replace(BRACKET, player, text);
    }

    private static String replace(Pattern pattern, Player player, String text) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = player == null ? null : valueOf(player, matcher.group(1).toLowerCase());
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Only these three identifiers get a value; the public plug-in answers from whatever
     * expansions are registered, whereas here any other placeholder stays as written.
     */
    private static String valueOf(Player player, String identifier) {
        if (identifier.equals("player_name")) {
            return player.getName();
        }
        if (identifier.equals("player_world")) {
            return player.getWorld().getName();
        }
        if (identifier.equals("player_health")) {
            return String.valueOf((int) player.getHealth());
        }
        return null;
    }
}
