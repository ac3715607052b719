package io.github.bravizo.signboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Runner;

/**
 * The stand-in server with the built plug-in jar loaded and enabled, driven by the host runner's
 * lines; each line is followed by five ticks, as the runner does.
 */
class TestHost {

    final Server server;
    final JavaPlugin plugin;
    final Runner runner;
    final List<String> output = new ArrayList<String>();

    /** The other plug-ins, stand-ins the runner knows by name, are enabled before SignBoard. */
    TestHost(File folder, String... otherPlugins) throws Exception {
        server = new Server(folder, new Consumer<String>() {
            @Override
            public void accept(String line) {
                // Colour codes, '§' plus the next character, are stripped so output can be
                // compared as plain text.
                output.add(line.replaceAll("\u00a7.", ""));
            }
        });
        // Other plug-ins start first so SignBoard finds them when it is enabled.
        for (String name : otherPlugins) {
            Runner.startPlugin(server, name);
        }
        // The plugin.jar system property must name the built jar. Without it, new File throws
        // NullPointerException.
        plugin = server.getPluginManager().loadPlugin(new File(System.getProperty("plugin.jar")));
        server.getPluginManager().enablePlugin(plugin);
        runner = new Runner(server);
    }

    /** Runs the lines and gives what was printed meanwhile. */
    List<String> perform(String... lines) {
        // Only lines printed from here on are returned.
        int mark = output.size();
        for (String line : lines) {
            runner.run(line);
            runner.tick(5);
        }
        // A copy, so later output does not change what the caller holds.
        return new ArrayList<String>(output.subList(mark, output.size()));
    }

    /** Runs a spawn line and gives the entity that appeared. */
    LivingEntity spawn(String line) {
        runner.run(line);
        // Read before ticking. The spawn line's last output ends with the entity id after its last
        // space, and ticking could print more lines.
        String said = output.get(output.size() - 1);
        runner.tick(5);
        return (LivingEntity) server.getEntity(Integer.parseInt(said.substring(said.lastIndexOf(' ') + 1)));
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /** What the player's sidebar shows, colour codes removed, title first. */
    List<String> sidebar(String name) {
        List<String> lines = new ArrayList<String>();
        for (String line : player(name).getScoreboard().getSidebarLines()) {
            lines.add(line.replaceAll("\u00a7.", ""));
        }
        return lines;
    }

    YamlConfiguration data(String name) {
        // Read fresh from disk each call, so it sees only what the plug-in has already saved.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    /** Stops the server (the plug-in is disabled, the worlds saved); nothing the plug-in ran may have thrown. */
    void stop() {
        server.stop();
        // Any exception the plug-in threw while running fails the test here.
        assertEquals(Collections.emptyList(), server.getErrors());
    }
}
