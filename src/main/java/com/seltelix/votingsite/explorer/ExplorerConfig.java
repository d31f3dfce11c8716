package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.VotingSitePlugin;
import com.seltelix.votingsite.config.ConfigUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The server explorer's settings, read from {@code explorer.yml} rather than
 * {@code config.yml}, with their own reload.
 *
 * <p>On first run the bundled file is written out (via {@code saveResource});
 * afterwards new options from the bundled file are merged into the one on disk.
 */
public final class ExplorerConfig {

    public static final String FILE_NAME = "explorer.yml";

    private final VotingSitePlugin plugin;
    private final File file;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ExplorerConfig(VotingSitePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        reload();
    }

    /** Loads the explorer file from disk. */
    public void reload() {
        // The bundled file is only written when none exists, so an owner's edited copy is never
        // overwritten; the merge branch runs instead.
        if (!file.exists()) {
            // First run: write out the bundled, commented file.
            try {
                plugin.saveResource(FILE_NAME, false);
            } catch (IllegalArgumentException missingFromJar) {
                // A jar built without explorer.yml: the explorer just runs on its
                // built-in defaults.
                plugin.getLogger().warning(FILE_NAME + " is missing from the jar - "
                    + "the explorer will run on built-in defaults.");
            }
        } else {
            // Merging runs before the load below, so options added to the bundled file are already
            // visible in this reload.
            updateFile();
        }
        // Loads even when saveResource failed; a missing file then yields an empty configuration
        // and every getter falls back to its built-in default.
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Merges options from the bundled explorer.yml that the file on disk lacks.
     * A failure is only logged.
     */
    private void updateFile() {
        try {
            // The count of options added drives the log line below; zero means the file on disk
            // already had everything.
            int added = ConfigUpdater.update(file,
                plugin.getResource(FILE_NAME));
            if (added > 0) {
                plugin.getLogger().info("Added " + added
                    + " new config option(s) to " + FILE_NAME + ", see CHANGELOG.");
            }
        } catch (Exception ex) {
            // Any failure in the merge is swallowed here so a reload still goes on to load
            // whatever is on disk.
            plugin.getLogger().warning("Could not update " + FILE_NAME
                + " with new options: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    // ---- browser.* -------------------------------------------------------

    /**
     * Whether the explorer is active at all ({@code browser.enabled}, on by default).
     */
    public boolean browserEnabled() {
        return yaml.getBoolean("browser.enabled", true);
    }

    public int cacheSeconds() {
        // Floored at 5 seconds: a configured 0 or negative value becomes 5, while the default is
        // 60.
        return Math.max(5, yaml.getInt("browser.cache-seconds", 60));
    }

    public String menuTitle() {
        return VotingSitePlugin.color(yaml.getString("browser.title", "&8Server browser"));
    }

    public String defaultGame() {
        // Trimmed and lower-cased so it matches facet values case-insensitively; an empty result
        // means no game is preselected.
        return yaml.getString("browser.default-game", "minecraft").trim().toLowerCase(Locale.ROOT);
    }

    public boolean allowGameChange() {
        return yaml.getBoolean("browser.allow-game-change", true);
    }

    public String defaultSort() {
        // Normalised like defaultGame; an unknown value falls back to the first sort option in
        // FilterState.
        return yaml.getString("browser.default-sort", "votes").trim().toLowerCase(Locale.ROOT);
    }

    public boolean anvilSearch() {
        return yaml.getBoolean("browser.anvil-search", true);
    }

    public boolean hideSelf() {
        return yaml.getBoolean("browser.hide-own-listing", true);
    }

    public int openCooldownSeconds() {
        return Math.max(0, yaml.getInt("browser.open-cooldown-seconds", 3));
    }

    public boolean savedSearches() {
        return yaml.getBoolean("browser.saved-searches", true);
    }

    public boolean showVoteCooldowns() {
        return yaml.getBoolean("browser.show-vote-cooldowns", true);
    }

    // ---- transfer.* ------------------------------------------------------

    /**
     * Live only when the owner has switched the feature on in explorer.yml AND
     * left {@code explorer.allow-transfers} true in config.yml.
     */
    public boolean transferEnabled() {
        // Both switches must be true; the explorer.yml switch defaults to off, the config.yml one
        // to on.
        return yaml.getBoolean("transfer.enabled", false)
            && plugin.getConfig().getBoolean("explorer.allow-transfers", true);
    }

    public boolean transferRequireListingOptIn() {
        return yaml.getBoolean("transfer.require-listing-opt-in", true);
    }

    public boolean transferConfirm() {
        return yaml.getBoolean("transfer.confirm", true);
    }

    public int transferWarmupSeconds() {
        return Math.max(0, yaml.getInt("transfer.warmup-seconds", 3));
    }

    public boolean transferAllowWithInventory() {
        return yaml.getBoolean("transfer.allow-with-inventory", true);
    }

    public List<String> transferBlockedHosts() {
        return lower(yaml.getStringList("transfer.blocked-hosts"));
    }

    public boolean transferLog() {
        return yaml.getBoolean("transfer.log", true);
    }

    // ---- report.* --------------------------------------------------------

    /**
     * True when at least one of the players, TPS, baltop or chat reports is on.
     * Capabilities have their own switch and are not counted here.
     */
    public boolean anyReportEnabled() {
        return reportPlayers() || reportTps() || reportBaltop() || reportChat();
    }

    public boolean reportCapabilities() {
        return yaml.getBoolean("report.capabilities", true);
    }

    public int reportIntervalSeconds() {
        // Floored at 60 seconds, so a configured 10 still reports once a minute.
        return Math.max(60, yaml.getInt("report.interval-seconds", 300));
    }

    public boolean reportPlayers() {
        return yaml.getBoolean("report.players", false);
    }

    public boolean reportTps() {
        return yaml.getBoolean("report.tps", false);
    }

    public boolean reportBaltop() {
        return yaml.getBoolean("report.baltop", false);
    }

    public int baltopSize() {
        // Clamped to 1..10: a configured 0 gives 1, a configured 50 gives 10.
        return Math.max(1, Math.min(10, yaml.getInt("report.baltop-size", 10)));
    }

    public boolean baltopIncludeOffline() {
        return yaml.getBoolean("report.baltop-include-offline", false);
    }

    public boolean reportChat() {
        return yaml.getBoolean("report.chat", false);
    }

    public int chatSampleOneIn() {
        // Floored at 1, so 0 or a negative value means every message is sampled rather than
        // dividing by zero.
        return Math.max(1, yaml.getInt("report.chat-sample-one-in", 20));
    }

    public int chatBufferSize() {
        // Clamped to 1..100 entries.
        return Math.max(1, Math.min(100, yaml.getInt("report.chat-buffer", 100)));
    }

    public int chatMaxLength() {
        // Clamped to 16..256 characters; the default is 120.
        return Math.max(16, Math.min(256, yaml.getInt("report.chat-max-length", 120)));
    }

    public boolean chatIncludeNames() {
        return yaml.getBoolean("report.chat-include-names", false);
    }

    public boolean chatStripLinks() {
        return yaml.getBoolean("report.chat-strip-links", true);
    }

    public List<String> chatBlocklist() {
        return lower(yaml.getStringList("report.chat-blocklist"));
    }

    /**
     * The optional chat-notice line, empty when unset.
     */
    public String chatNotice() {
        return VotingSitePlugin.color(yaml.getString("report.chat-notice", ""));
    }

    public int chatNoticeMinutes() {
        // Floored at 5 minutes.
        return Math.max(5, yaml.getInt("report.chat-notice-minutes", 30));
    }

    // ---- filters ---------------------------------------------------------

    /**
     * The options for one filter facet: each entry a {@code "url-value|Display
     * label"} pair. Falls back to the built-in list when the file leaves the
     * facet out or empty.
     */
    public List<String> facetOptions(String key, List<String> fallback) {
        List<String> raw = yaml.getStringList("filters." + key);
        List<String> out = new ArrayList<>();
        for (String entry : raw) {
            // Blank and null entries are dropped and the rest trimmed, so a list of only blanks
            // still counts as empty.
            if (entry != null && !entry.isBlank()) out.add(entry.trim());
        }
        // The fallback list is returned itself, not a copy.
        return out.isEmpty() ? fallback : out;
    }

    // ---- explorer-only message lines -------------------------------------

    /**
     * A {@code messages.*} line with the configured {@code %prefix%} and the
     * given placeholders filled in and colours applied. Empty for a line
     * explorer.yml does not define.
     */
    public String msg(String key, String... placeholders) {
        String raw = yaml.getString("messages." + key, "");
        // An absent or empty line yields "" so msgOr can tell it apart and use its fallback.
        if (raw == null || raw.isEmpty()) return "";
        // The prefix comes from config.yml, not explorer.yml, and is replaced before the caller's
        // placeholders.
        raw = raw.replace("%prefix%", plugin.getConfig().getString("messages.prefix", ""));
        // Placeholders come as name/value pairs; a trailing odd name with no value is ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            raw = raw.replace("%" + placeholders[i] + "%", String.valueOf(placeholders[i + 1]));
        }
        return VotingSitePlugin.color(raw);
    }

    /**
     * {@link #msg} with a fallback for a line explorer.yml lacks. The fallback
     * gets the same placeholder and colour handling.
     */
    public String msgOr(String key, String fallback, String... placeholders) {
        String given = msg(key, placeholders);
        if (!given.isEmpty()) return given;
        // The fallback gets the configured %prefix% too, like a configured line.
        String raw = fallback.replace("%prefix%", plugin.getConfig().getString("messages.prefix", ""));
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            raw = raw.replace("%" + placeholders[i] + "%", String.valueOf(placeholders[i + 1]));
        }
        return VotingSitePlugin.color(raw);
    }

    // ---- escape hatch ----------------------------------------------------

    /**
     * The raw YamlConfiguration for explorer.yml, for anything this class does
     * not model.
     */
    public YamlConfiguration raw() {
        return yaml;
    }

    private static List<String> lower(List<String> input) {
        List<String> out = new ArrayList<>();
        // A null list yields an empty list; blank entries are dropped and the rest trimmed and
        // lower-cased.
        if (input == null) return out;
        for (String value : input) {
            if (value != null && !value.isBlank()) out.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
