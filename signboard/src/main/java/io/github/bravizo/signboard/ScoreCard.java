/*
 * Builds a fresh sidebar scoreboard showing one board's lines for a given player and, when an
 * entity is supplied, sets how that entity's nametag is shown. The constructor does all the work:
 * it creates the scoreboard, calls setNTVisibility, then writes the title and up to fifteen lines.
 * getScoreboard hands the result to callers and returns null when the board had no content.
 */
package io.github.bravizo.signboard;

import java.util.ArrayList;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class ScoreCard extends PluginDependent {

    /**
     * Stays null for a board with no lines, since the constructor then builds nothing.
     */
    private Scoreboard scoreboard = null;
    private Score scoreline;
    private Objective scoreobjective;
    private Integer sidebarline;
    private ArrayList<String> boardContent;
    private LivingEntity entity;
    /**
     * Expected to be hide, show or ignore; any other value makes setNTVisibility change nothing.
     */
    private String show_Nametag;

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ScoreCard(SignBoard plugin, BoardObj board, Player player, LivingEntity livEnt, String show_NT) {
        super(plugin);
        String line = null;
        show_Nametag = show_NT;
        entity = livEnt;
        boardContent = board.content();
        if (boardContent != null && boardContent.size() > 0) {
            try {
                scoreboard.clearSlot(DisplaySlot.SIDEBAR);
            } catch (Exception e) {
            }
            try {
                scoreobjective.unregister();
            } catch (Exception e) {
            }
            scoreboard = getServer().getScoreboardManager().getNewScoreboard();
            scoreobjective = scoreboard.registerNewObjective("score", "dummy");
            scoreobjective.setDisplaySlot(DisplaySlot.SIDEBAR);
            sidebarline = 16;
            // Must follow the scoreboard creation above, because the player branch registers its
            // team on this scoreboard.
            setNTVisibility();
            // first line is the title
            line = boardContent.get(0);
            line = getCore().replaceVariableCode(player, line);
            line = getCore().replaceColorCode(line);
            // line breaks are removed on the sidebar; escaped ones are kept as literal text
            line = line.replace("\\\\n", "§~n");
            line = line.replace("\\n", "");
            line = line.replace("§~n", "\\n");
            // truncate title to 30 characters
            if (line.length() > 30) line = line.substring(0, 30);
            scoreobjective.setDisplayName(line);
            scoreline = scoreobjective.getScore(line);
            // At most fifteen lines after the title are shown, because i stops at 15.
            for (int i = 1; i < boardContent.size() && i < 16; i++) {
                sidebarline--;
                line = boardContent.get(i);
                // blank lines get a unique number of reset codes so they stay separate entries
                if (line.length() == 0 || line.equals("&r")) line = new String(new char[i]).replace("\0", "&r");
                line = line.replace("\\\\n", "§~n");
                line = line.replace("\\n", "");
                line = line.replace("§~n", "\\n");
                // Unlike the title, lines get variables and colors replaced after the break
                // handling.
                line = getCore().replaceVariableCode(player, line);
                line = getCore().replaceColorCode(line);
                // truncate line to 39 characters
                if (line.length() > 39) line = line.substring(0, 39);
                scoreline = scoreobjective.getScore(line);
                scoreline.setScore(sidebarline);
            }
        }
    }

    public void setNTVisibility() {
        if (entity != null) {
            EntityObj eObj = getEntities().get(entity);
            if (!(entity instanceof Player)) {
                // non-player entities: toggle the nametag directly; ignore leaves it unchanged
                switch (show_Nametag) {
                    case "hide":
                        eObj.hideNT();
                        break;
                    case "show":
                        eObj.showNT();
                        break;
                    case "ignore":
                        break;
                }
            } else {
                // players not online: nametag visibility is set through a team on this scoreboard
                if (!getServer().getOnlinePlayers().contains(entity)) {
                    Team team = getScoreboard().registerNewTeam("SignBoard");
                    team.addEntry(entity.getName());
                    switch (show_Nametag) {
                        case "hide":
                            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
                            break;
                        case "show":
                            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
                            break;
                        case "ignore":
                            // ignore applies the nametag option saved on the entity's EntityObj,
                            // if there is one.
                            if (getEntities().get(entity) != null) {
                                if (getEntities().get(entity).getSavedNameTag() != null) {
                                    team.setOption(Team.Option.NAME_TAG_VISIBILITY, getEntities().get(entity).getSavedNameTag());
                                }
                            }
                            break;
                    }
                }
            }
        }
    }
}
