// Stand-in for the Minecraft server's Bukkit API: a configuration kept in a file, with defaults
// that answer for paths the file leaves out.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    @Override
    protected FileConfiguration getDefaultsOfRoot() {
        return defaults;
    }

    /** Writes what is set here, not the defaults. */
    public abstract void save(File file) throws IOException;
}
