// Stand-in for the Minecraft server's Bukkit API: a named list of scores on a scoreboard.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {

    private final Scoreboard scoreboard;
    private String displayName;
    private DisplaySlot slot;
    final Map<String, Score> scores = new LinkedHashMap<String, Score>();

    Objective(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.displayName = name;
    }

    /** An objective put in a slot takes it from the one that had it. */
    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) {
            scoreboard.clearSlot(slot);
        }
        this.slot = slot;
    }

    DisplaySlot getDisplaySlot() {
        return slot;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }

    public Score getScore(String entry) {
        Score score = scores.get(entry);
        if (score == null) {
            score = new Score();
            scores.put(entry, score);
        }
        return score;
    }

    /**
     * Later calls still work here; Bukkit throws IllegalStateException on an unregistered
     * objective.
     */
    public void unregister() {
        scoreboard.unregister(this);
    }
}
