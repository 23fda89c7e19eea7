// Stand-in for the Bukkit API, which no registry here serves: only the members that BraviRia and
// the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and saved to a YAML file. */
public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** Replaces the contents with the file's. */
    @SuppressWarnings("unchecked")
    public void load(String file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        Object data;
        try (InputStream in = new FileInputStream(file)) {
            data = new Yaml().load(in);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex.getMessage());
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException(file + " does not hold a map of keys");
        }
        map.clear();
        if (data != null) {
            map.putAll((Map<String, Object>) data);
        }
    }

    /** Writes the contents, nested sections as nested maps, making the file's folder if missing. */
    public void save(String file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File target = new File(file);
        target.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(target.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
