// Stand-in for the Minecraft server's Bukkit API: a configuration read from and written to YAML
// through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** The file's configuration; empty when the file is missing or not YAML. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object loaded = new Yaml().load(reader);
            // A YAML top level that is not a map, such as a plain list, silently gives an empty
            // configuration here, whereas Bukkit reports it as an invalid configuration and logs
            // the failure.
            if (loaded instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
                    config.set(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        } catch (YAMLException e) {
            System.err.println("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toPlainMap(), writer);
        }
    }
}
