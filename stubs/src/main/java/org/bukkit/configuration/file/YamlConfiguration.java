// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: only the members W calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** The top-level keys of one YAML file. */
public class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void load(File file) throws IOException, InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(file.toPath()));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        values.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> values.put(String.valueOf(k), v));
    }

    /** Only top-level keys are kept, so deep is ignored. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public boolean getBoolean(String path) {
        return values.get(path) instanceof Boolean b && b;
    }

    /** Any value that is present reads as its text, as a number does. */
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }
}
