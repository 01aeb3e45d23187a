/* Stand-in for the Bukkit API (stubs/bukkit): a configuration that is kept in a file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    public abstract void save(File file) throws IOException;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
