// Stand-in for the Minecraft server's Bukkit API: a team of entries on a scoreboard, with options
// such as name tag visibility.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Team {

    public enum Option {
        NAME_TAG_VISIBILITY
    }

    public enum OptionStatus {
        ALWAYS, NEVER
    }

    private final Set<String> entries = new LinkedHashSet<String>();
    private final Map<Option, OptionStatus> options = new EnumMap<Option, OptionStatus>(Option.class);

    /**
     * Unlike Bukkit, leaves the entry in any other team.
     */
    public void addEntry(String entry) {
        entries.add(entry);
    }

    public Set<String> getEntries() {
        return new LinkedHashSet<String>(entries);
    }

    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    public OptionStatus getOption(Option option) {
        OptionStatus status = options.get(option);
        return status == null ? OptionStatus.ALWAYS : status;
    }
}
