// A companion plug-in the stand-in server can start beside the plug-in: NuVotifier (named Votifier), Vault or PlaceholderAPI.
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

class CompanionPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final FileConfiguration config = new YamlConfiguration();
    volatile boolean enabled;

    CompanionPlugin(StandInServer server, String name) {
        this.description = new PluginDescriptionFile(name, "stand-in", getClass().getName());
        this.dataFolder = new File(server.getWorldContainer(), "plugins/" + name);
        this.logger = server.logger(name);
    }

    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public FileConfiguration getConfig() { return config; }
    /**
     * These return null or do nothing in this stub, unlike JavaPlugin, whose methods read the jar
     * and write the config to disk.
     */
    @Override public InputStream getResource(String filename) { return null; }
    @Override public void saveConfig() { }
    @Override public void saveDefaultConfig() { }
    @Override public void saveResource(String resourcePath, boolean replace) { }
    @Override public void reloadConfig() { }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onDisable() { }
    @Override public void onEnable() { }
    @Override public Logger getLogger() { return logger; }
    @Override public String getName() { return description.getName(); }

    /** Vault's economy: balances set with `money NAME AMOUNT`, kept by lower-cased name. */
    static final class Bank implements Economy {
        private final Map<String, Double> balances = new ConcurrentHashMap<>();

        void set(String name, double amount) {
            balances.put(name.toLowerCase(Locale.ROOT), amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            String name = player == null ? null : player.getName();
            return name == null ? 0.0 : balances.getOrDefault(name.toLowerCase(Locale.ROOT), 0.0);
        }
    }
}
