// Stand-in for bStats metrics (the served org.bstats artifact has another package and
// constructor): plain, it collects and sends nothing.
package org.bstats;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {

    public Metrics(JavaPlugin plugin) {
    }
}
