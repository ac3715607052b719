// Stand-in for the Minecraft server's Bukkit API: objectives, the sidebar and teams a player sees.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scoreboard {

    private final Map<String, Objective> objectives = new LinkedHashMap<String, Objective>();
    private final Map<String, Team> teams = new LinkedHashMap<String, Team>();

    /**
     * The criteria argument is ignored in this stub, unlike Bukkit, where it sets the objective's
     * criterion, which getCriteria then returns.
     */
    public Objective registerNewObjective(String name, String criteria) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(this, name);
        objectives.put(name, objective);
        return objective;
    }

    void unregister(Objective objective) {
        objectives.values().remove(objective);
    }

    public void clearSlot(DisplaySlot slot) {
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == slot) {
                objective.setDisplaySlot(null);
            }
        }
    }

    /** The entries that have a score on any objective. */
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<String>();
        for (Objective objective : objectives.values()) {
            for (Map.Entry<String, Score> score : objective.scores.entrySet()) {
                if (score.getValue().getValue() != null) {
                    entries.add(score.getKey());
                }
            }
        }
        return entries;
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team();
        teams.put(name, team);
        return team;
    }

    public Set<Team> getTeams() {
        // This stub returns a copy that can be changed, unlike Bukkit, whose getTeams returns an
        // unmodifiable set.
        return new LinkedHashSet<Team>(teams.values());
    }

    /** Host side: what the sidebar shows, title first, then the scored entries from the highest. */
    public List<String> getSidebarLines() {
        List<String> lines = new ArrayList<String>();
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == DisplaySlot.SIDEBAR) {
                lines.add(objective.getDisplayName());
                List<Map.Entry<String, Score>> scored = new ArrayList<Map.Entry<String, Score>>();
                for (Map.Entry<String, Score> score : objective.scores.entrySet()) {
                    if (score.getValue().getValue() != null) {
                        scored.add(score);
                    }
                }
                Collections.sort(scored, new Comparator<Map.Entry<String, Score>>() {
                    @Override
                    public int compare(Map.Entry<String, Score> a, Map.Entry<String, Score> b) {
                        return b.getValue().getValue().compareTo(a.getValue().getValue());
                    }
                });
                for (Map.Entry<String, Score> score : scored) {
                    lines.add(score.getKey());
                }
            }
        }
        return lines;
    }
}
