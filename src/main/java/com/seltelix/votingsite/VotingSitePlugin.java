package com.seltelix.votingsite;

import com.seltelix.votingsite.config.ConfigUpdater;
import com.seltelix.votingsite.explorer.ExplorerBootstrap;

import java.io.File;
import java.security.KeyPair;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point.
 *
 * <p>Votifier votes arrive on whatever thread delivers them, so they are
 * redirected to a global task. The periodic poller and the stats refresh run
 * as async timers.
 */
public final class VotingSitePlugin extends JavaPlugin {

    private VoteApiClient api;
    private VoteQueue queue;
    private RewardService rewards;
    private VoteListener votifierHook;

    /** The sites this server knows, keyed for matching (see {@link VoteSites}). */
    private final VoteSites voteSites = new VoteSites();
    /** Our own Votifier listener, or null when off or when another one already owns the port. */
    private VotifierServer votifierServer;
    /** What is listening and why. */
    private String votifierStatus = "off";
    private boolean warnedPollVotifier;
    private TaskHandle pollTask;
    private TaskHandle statsTask;

    private List<VoteApiClient.TopEntry> lastTop = new ArrayList<>();
    private String lastMonth = "";
    /** The listing's public vote page, as reported by the API. */
    private String voteUrl = "";

    private SelteLixCommand router;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        updateConfigFile();
        this.queue = new VoteQueue(this);
        this.rewards = new RewardService(this, queue);
        applyConfig();

        this.router = new SelteLixCommand(this);
        PluginCommand primary = getCommand("seltelix");
        primary.setExecutor(router);
        primary.setTabCompleter(router);
        SelteLixCommand.registerAliases(this, primary);

        AdminCommand admin = new AdminCommand(this);
        getCommand("votingsite").setExecutor(admin);
        getCommand("votingsite").setTabCompleter(admin);

        Bukkit.getPluginManager().registerEvents(new JoinListener(this), this);
        ExplorerBootstrap.install(this);
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            PapiExpansion.hook(this);
        }

        getLogger().info("VotingSite enabled in '" + mode() + "' mode, using the " + Tasks.backendName() + ".");
    }

    @Override
    public void onDisable() {
        // Tasks stop before the listener and the queue save, so no poll is mid-reward when the
        // queue is written.
        cancelTasks();
        ExplorerBootstrap.shutdown();
        // Guarded like the hook: without PlaceholderAPI, PapiExpansion's superclass is missing.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            PapiExpansion.unhook();
        }
        stopVotifierListener();
        if (queue != null) {
            // queue is null if enable failed before it was created.
            queue.save();
        }
    }

    public void reload() {
        reloadConfig();
        applyConfig();
        ExplorerBootstrap.install(this);
    }

    /**
     * Bring the on-disk config.yml up to date without destroying what the admin
     * already set there.
     */
    private void updateConfigFile() {
        try {
            File file = new File(getDataFolder(), "config.yml");
            int added = ConfigUpdater.update(file, getResource("config.yml"));
            if (added > 0) {
                getLogger().info("Added " + added + " new config option(s) to config.yml, see CHANGELOG.");
                // Reload only when options were added, so getConfig() sees them.
                reloadConfig();
            }
        } catch (Exception ex) {
            getLogger().warning("Could not update config.yml with new options: " + ex.getClass().getSimpleName()
                    + ": " + ex.getMessage());
        }
    }

    /** All scheduling reads config, so this is the one place to redo it on reload. */
    private void applyConfig() {
        // Every run of applyConfig cancels first, so a reload never leaves two timers running.
        cancelTasks();

        // Accept a URL with a path on the end, but use only the base address.
        String rawUrl = getConfig().getString("site.url", "");
        String url = SiteUrl.normalize(rawUrl);
        if (SiteUrl.hadPath(rawUrl)) {
            getLogger().warning("site.url is \"" + rawUrl.trim() + "\" - it should be the site's base address, "
                    + "so using \"" + url + "\" instead. Delete the site.url line from config.yml to silence this.");
        }
        String key = getConfig().getString("site.api-key", "");
        int timeout = getConfig().getInt("site.timeout-seconds", 5);
        this.api = new VoteApiClient(this, url, key, timeout);

        voteSites.load(getConfig());
        // The listener is started before the hook decision below, which checks whether
        // votifierServer is set.
        startVotifierListener();

        String mode = mode();

        // Configured vote-sites alone are enough to want Votifier votes, even in poll mode.
        boolean wantVotifier = mode.equals("votifier") || mode.equals("both") || !voteSites.isEmpty();
        // Hook into an installed Votifier plugin's events, unless our own
        // listener is running.
        if (wantVotifier && votifierServer == null) {
            // The hook is created once and reused across reloads.
            if (votifierHook == null) {
                this.votifierHook = new VoteListener(this);
            }
            votifierHook.register();
            if (nuVotifierInstalled()) {
                votifierStatus = "NuVotifier";
            }
        }
        if (mode.equals("poll") || mode.equals("both")) {
            if (!api.isConfigured()) {
                getLogger().warning("mode is '" + mode + "' but site.api-key is not set - polling disabled.");
            } else {
                // Ticks are 1/20 s; the interval is clamped to at least 5 seconds, so 60 gives
                // 1200 ticks.
                long period = Math.max(5, getConfig().getLong("poll-interval-seconds", 60)) * 20L;
                // Async: polling is network I/O.
                pollTask = Tasks.asyncTimer(this, this::pollVotes, 100L, period);
            }
        }

        long statsSeconds = getConfig().getLong("stats-interval-seconds", 300);
        // A stats interval of zero or less turns the refresh off.
        if (statsSeconds > 0 && api.isConfigured()) {
            statsTask = Tasks.asyncTimer(this, this::refreshStats, 120L, statsSeconds * 20L);
        }
        refreshVoteUrl();
    }

    public String mode() {
        String m = getConfig().getString("mode", "poll").toLowerCase();
        // An unknown mode value falls back to poll.
        return m.equals("votifier") || m.equals("poll") || m.equals("both") ? m : "poll";
    }

    /**
     * Entry point for Votifier votes, wherever on the server they happen to
     * arrive.
     */
    public void onVotifierVote(String username, String service) {
        // Hops onto the global task so rewards and state run there, whatever thread the vote came
        // in on.
        Tasks.ensureGlobal(this, () -> handleVotifierVote(username, service));
    }

    private void handleVotifierVote(String username, String service) {
        if (debug()) {
            getLogger().info("Votifier vote: " + username + " via " + service);
        }

        VoteSites.Site site = voteSites.match(service);
        // Remember services that match no configured site, so they can be
        // pointed out later.
        if (site == null) {
            voteSites.rememberUnmatched(service);
        }

        // In poll mode, only votes from a configured vote site are rewarded
        // here; SelteLix's own votes come in through polling.
        if (site == null && mode().equals("poll")) {
            // A SelteLix vote over Votifier in poll mode is never rewarded,
            // so warn about it once.
            if (service != null && service.toLowerCase(Locale.ROOT).contains("seltelix")) {
                if (!warnedPollVotifier) {
                    // Set before logging so the warning appears only once per run.
                    warnedPollVotifier = true;
                    getLogger().warning("A SelteLix vote arrived over Votifier, but mode is 'poll', so it was not "
                            + "rewarded here. Set mode: both, or clear the Votifier details on your listing's edit page.");
                }
            } else if (debug()) {
                getLogger().info("Ignored a Votifier vote from '" + service + "': add it under vote-sites to reward it.");
            }
            return;
        }

        rewards.handleVote(username, service);
    }

    /**
     * Start our own Votifier listener, or decline to. Off unless
     * {@code votifier-listener.enabled} is set.
     */
    private void startVotifierListener() {
        stopVotifierListener();
        // Reset before the checks below, so every early return leaves the status as off.
        votifierStatus = "off";

        ConfigurationSection section = getConfig().getConfigurationSection("votifier-listener");
        if (section == null || !section.getBoolean("enabled", false)) {
            return;
        }

        // Two listeners cannot share one port, so leave it to NuVotifier.
        if (nuVotifierInstalled()) {
            getLogger().warning("votifier-listener is on, but NuVotifier is installed and already owns the "
                    + "Votifier port. Leaving the built-in listener off; NuVotifier's votes are still rewarded.");
            return;
        }

        int port = section.getInt("port", 8192);
        try {
            String token = section.getString("token", "").trim();
            if (token.isEmpty()) {
                // Generate one rather than running without: V2 votes need a token.
                token = VotifierServer.randomString(26);
                File file = new File(getDataFolder(), "config.yml");
                if (!VotifierServer.writeToken(file, token)) {
                    getLogger().warning("Could not save the new Votifier token to config.yml; it changes on every "
                            + "restart until you set votifier-listener.token yourself.");
                }
                // Also set in memory, so this run uses the token even if the file write failed.
                getConfig().set("votifier-listener.token", token);
            }

            // The RSA keys are for V1 vote lists, which encrypt with the public key.
            File rsa = new File(getDataFolder(), "rsa");
            KeyPair keys = VotifierServer.loadOrCreateKeys(rsa);

            votifierServer = new VotifierServer(getLogger(), (service, user, address) ->
                    onVotifierVote(user, service), keys, token, debug());
            votifierServer.start(section.getString("host", "0.0.0.0"), port);

            votifierStatus = "built-in listener on port " + port;
            getLogger().info("Votifier listener on port " + port + ". Give vote lists this server's address, port "
                    + port + ", and either the token (votifier-listener.token in config.yml) or the public key "
                    + "(plugins/VotingSite/rsa/public.key).");
        } catch (Exception ex) {
            // Cleared on failure so the hook in applyConfig takes over.
            votifierServer = null;
            votifierStatus = "failed: " + ex.getMessage();
            getLogger().warning("Could not start the Votifier listener on port " + port + ": " + ex.getMessage()
                    + " (is another plugin or program using that port?)");
        }
    }

    private void stopVotifierListener() {
        if (votifierServer != null) {
            votifierServer.stop();
            votifierServer = null;
        }
    }

    private static boolean nuVotifierInstalled() {
        return Bukkit.getPluginManager().getPlugin("Votifier") != null
                || Bukkit.getPluginManager().getPlugin("NuVotifier") != null;
    }

    /** @return the sites this plugin knows. */
    public VoteSites voteSites() {
        return voteSites;
    }

    /** @return what is listening for Votifier and why. */
    public String votifierStatus() {
        return votifierStatus;
    }

    private void cancelTasks() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
    }

    /** One poll: fetch unclaimed votes, reward the new ones, then claim them all. */
    public void pollVotes() {
        api.fetchUnclaimed(200, (votes, error) -> {
            if (error != null) {
                if (debug()) {
                    getLogger().warning("Poll failed: " + error);
                }
                // Nothing is claimed on a fetch error, so the same votes come back on the next
                // poll.
                return; // leave them unclaimed; the next poll retries
            }

            List<Long> claimed = new ArrayList<>();
            for (VoteApiClient.Vote vote : votes) {
                // Only votes not seen before are rewarded.
                if (queue.markSeen(vote.id())) {
                    rewards.handleVote(vote.username(), getConfig().getString("site.name", "SelteLix"));
                }
                // Claim it whether or not we rewarded it.
                claimed.add(vote.id());
            }
            if (!claimed.isEmpty()) {
                api.claim(claimed, (count, claimError) -> {
                    if (claimError != null && debug()) {
                        getLogger().warning("Claim failed: " + claimError);
                    } else if (debug()) {
                        getLogger().info("Claimed " + count + " vote(s).");
                    }
                });
            }
        });
    }

    /** Fetch the public leaderboard and, on the first run of a new month, pay it out. */
    private void refreshStats() {
        api.fetchTop(10, (top, error) -> {
            if (error != null) {
                if (debug()) {
                    getLogger().warning("Top list failed: " + error);
                }
                return;
            }
            String month = YearMonth.now().toString();
            // If the month has rolled over since the last fetch, the previous
            // month just ended and this is its final standing.
            if (!lastMonth.isEmpty() && !lastMonth.equals(month)
                    && getConfig().getBoolean("monthly-top.enabled", true)) {
                rewards.payMonthlyTop(lastTop, lastMonth);
            }
            // Saved after the payout so the next change of month pays only once.
            lastMonth = month;
            lastTop = top;
        });
    }

    public List<VoteApiClient.TopEntry> cachedTop() {
        return lastTop;
    }

    /**
     * Ask the API where our own public vote page lives and remember it, if it
     * reports one.
     */
    private void refreshVoteUrl() {
        if (!api.isConfigured()) {
            return; // nothing to ask with, and not our failure to report
        }
        api.fetchServer((server, error) -> {
            if (error != null) {
                if (debug()) {
                    getLogger().warning("Could not read this listing's vote page: " + error);
                }
                return;
            }
            String url = Json.string(server, "vote_url", "");
            // A blank value keeps the previous URL.
            if (!url.isBlank()) {
                voteUrl = url;
            }
        });
    }

    /** @return our public vote page, or empty if the API has not told us yet. */
    public String voteUrl() {
        return voteUrl;
    }

    public SelteLixCommand router() {
        return router;
    }

    public VoteApiClient api() {
        return api;
    }

    public VoteQueue queue() {
        return queue;
    }

    public RewardService rewards() {
        return rewards;
    }

    public boolean debug() {
        return getConfig().getBoolean("debug", false);
    }

    // --- messages --------------------------------------------------------------

    /**
     * Translate {@code &} colour codes. Returns an empty string for null.
     */
    public static String color(String raw) {
        return raw == null ? "" : ChatColor.translateAlternateColorCodes('&', raw);
    }

    /**
     * Fetch a message by key and fill in {@code %placeholders%}. Returns an
     * empty string for a message set to empty, which callers treat as "off".
     */
    public String msg(String key, Map<String, String> placeholders) {
        // Missing and empty messages both read as "", which callers treat as turned off.
        String raw = getConfig().getString("messages." + key, "");
        if (raw.isEmpty()) {
            return "";
        }
        // %prefix% is filled before the other placeholders, so a prefix can itself hold
        // placeholders.
        raw = raw.replace("%prefix%", getConfig().getString("messages.prefix", ""));
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                raw = raw.replace("%" + e.getKey() + "%", e.getValue());
            }
        }
        return color(raw);
    }

    public String msg(String key) {
        return msg(key, null);
    }

    /**
     * A string list from the config, accepting a single string too, and
     * tolerant of the section being missing.
     */
    public List<String> stringList(ConfigurationSection section, String path) {
        if (section == null) {
            return List.of();
        }
        // A single string is wrapped as a one-item list.
        if (section.isString(path)) {
            return List.of(section.getString(path));
        }
        return section.getStringList(path);
    }
}
