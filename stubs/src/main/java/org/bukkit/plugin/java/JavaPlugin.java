// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin (Paper 1.21), for building and running the plug-in here.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.server.StandInClassLoader;

public abstract class JavaPlugin implements Plugin {
    private final StandInClassLoader loader;
    private final File configFile;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        // As on a server, a plug-in can only be made by the loader that read its plugin.yml.
        if (!(getClass().getClassLoader() instanceof StandInClassLoader owner)) {
            throw new IllegalStateException("JavaPlugin requires " + StandInClassLoader.class.getName());
        }
        this.loader = owner;
        this.configFile = new File(owner.dataFolder(), "config.yml");
    }

    @Override public final File getDataFolder() { return loader.dataFolder(); }
    @Override public final PluginDescriptionFile getDescription() { return loader.description(); }
    @Override public final String getName() { return loader.description().getName(); }
    @Override public final Logger getLogger() { return loader.logger(); }
    @Override public final boolean isEnabled() { return loader.isEnabled(); }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    public PluginCommand getCommand(String name) {
        // This stub looks the name up only as given, unlike Bukkit, which lower-cases it and,
        // failing a match owned by this plug-in, retries with the plug-in's name and a colon
        // before it.
        PluginCommand command = Bukkit.getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        // No defaults are taken from the jar's config.yml in this stub, unlike Bukkit, whose
        // reloadConfig loads that resource as the config's defaults.
        newConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = loader.pluginResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false); // a cached jar would stay open after the plug-in is gone
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }
}
