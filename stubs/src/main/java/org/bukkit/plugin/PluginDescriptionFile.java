// Stand-in for the Minecraft server's Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final YamlConfiguration yaml;

    /**
     * Missing name, version or main leaves the getters null here; Bukkit throws
     * InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) {
        yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        yaml = new YamlConfiguration();
        yaml.set("name", name);
        yaml.set("version", version);
        yaml.set("main", main);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    /** The commands section: each command's usage and aliases. */
    public ConfigurationSection getCommands() {
        return yaml.getConfigurationSection("commands");
    }

    /** The declared default of a permission (true, false, op or not op), or null. */
    public String getPermissionDefault(String node) {
        return yaml.getString("permissions." + node + ".default");
    }
}
