// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration (Paper 1.21), for building and running the plug-in here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML over snakeyaml; comments are not kept on save. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        String dump = yaml().dump(toPlain(this));
        // An empty configuration saves as an empty file, not "{}".
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (String key : getKeys(false)) set(key, null);
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    private static Yaml yaml() {
        // A Yaml instance is not thread-safe, so each call makes its own.
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Snakeyaml's default alias and input size limits apply here; Bukkit raises both to
        // Integer.MAX_VALUE.
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> child) fill(section.createSection(key), child);
            else section.set(key, e.getValue());
        }
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) out.put(key, toPlain(section.get(key)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(toPlain(item));
            return out;
        }
        return value;
    }
}
