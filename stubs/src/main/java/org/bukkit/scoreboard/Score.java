// Stand-in for the Minecraft server's Bukkit API: an entry's score on an objective; an entry shows
// once its score is set.
package org.bukkit.scoreboard;

public class Score {

    private Integer score;

    public void setScore(int score) {
        this.score = score;
    }

    /** Host side: the score, or null while it is not set. */
    public Integer getValue() {
        return score;
    }
}
