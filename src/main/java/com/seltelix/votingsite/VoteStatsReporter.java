package com.seltelix.votingsite;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reports vote stats back to the website: per-player totals, monthly counts,
 * streaks and last vote day, plus vote-party progress and the configured
 * milestone, monthly-top and streak thresholds.
 *
 * Only numeric config keys are sent — reward commands never leave the server.
 */
public final class VoteStatsReporter {
    /** Maximum number of players per report. */
    private static final int MAX_PLAYERS = 200;
    /** Explicit milestone thresholds to sync; more are truncated off the end. */
    private static final int MAX_MILESTONES = 50;

    private static final long FIRST_DELAY_TICKS = 600L;   // 30 s after start
    private static final long PERIOD_TICKS = 6000L;       // 5 minutes, safety-net cadence
    private static final long MIN_GAP_MILLIS = 60000L;    // ≤1 request per minute
    private static final long BURST_TICKS = 100L;         // 5 s

    private final VotingSitePlugin plugin;

    private TaskHandle timer;
    private TaskHandle pendingVoteSend;
    private boolean inFlight;
    private boolean sendAgain;
    private long lastSendAt;

    /** True once the website accepted a full-board sync. */
    private boolean boardSent;
    /** True once a 404 has been reported, so it is logged at most once. */
    private boolean logged404;

    public VoteStatsReporter(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    /** Starts the reporting loop (cancels a previous one first — reload-safe). */
    public void start() {
        // Cancelling first keeps a reload from leaving two timers or a stale pending send running.
        stop();
        if (!enabled()) return;
        timer = Tasks.globalTimer(plugin, this::sendNow, FIRST_DELAY_TICKS, PERIOD_TICKS);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pendingVoteSend != null) {
            pendingVoteSend.cancel();
            pendingVoteSend = null;
        }
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("site.report-vote-stats", true)
            && plugin.api() != null
            && plugin.api().isConfigured();
    }

    /** A vote just changed counts: schedule a send soon, at most once per minute. */
    public void onVote() {
        // No-op when reporting is stopped or a send is already scheduled, so a burst of votes
        // collapses into one request.
        if (timer == null || pendingVoteSend != null) return;
        // Milliseconds until a minute has passed since the last send; negative once it has.
        long earliest = lastSendAt + MIN_GAP_MILLIS - System.currentTimeMillis();
        // 50 ms per tick. With 20 s of the gap left, earliest is 20000 ms and delay is 400 ticks;
        // past the gap it floors at 100 ticks.
        long delay = Math.max(BURST_TICKS, earliest / 50L);
        pendingVoteSend = Tasks.globalLater(plugin, () -> {
            pendingVoteSend = null;
            sendNow();
        }, delay);
    }

    /** Called from the timer and from the task scheduled by {@link #onVote}. */
    private void sendNow() {
        if (!enabled()) return;
        // Only one request at a time; a send requested meanwhile is replayed through onVote when
        // the response arrives.
        if (inFlight) {
            sendAgain = true;
            return;
        }

        // Until one sync has succeeded, the full board is requested rather than only changed
        // players.
        boolean initial = !boardSent;
        VoteQueue.StatsBatch batch = plugin.queue().statsBatch(initial, MAX_PLAYERS);
        String body = buildBody(batch.players());

        inFlight = true;
        lastSendAt = System.currentTimeMillis();
        plugin.api().reportVoteStats(body, (ok, error) -> {
            inFlight = false;
            if (error == null) {
                boardSent = true;
                logged404 = false;
                // Only the players carried in this batch are cleared, so changes made while the
                // request was in flight stay dirty.
                plugin.queue().clearDirty(batch.sent());
                if (plugin.debug()) {
                    plugin.getLogger().info("Vote stats sent (" + batch.players().size() + " player(s)).");
                }
                if (plugin.queue().hasDirty()) sendAgain = true;
            } else if (error.equals("HTTP 404")) {
                // The website does not have the endpoint: stay quiet.
                if (!logged404) {
                    logged404 = true;
                    plugin.getLogger().fine("The website does not take vote stats yet (HTTP 404); will keep trying quietly.");
                    if (plugin.debug()) plugin.getLogger().info("Vote stats: the website answered HTTP 404 (endpoint not there yet).");
                }
                // A 404 drops any queued resend; the periodic timer keeps probing at its own
                // cadence.
                sendAgain = false;
                return;
            } else if (plugin.debug()) {
                plugin.getLogger().warning("Vote stats report failed: " + error);
            }
            if (sendAgain) {
                sendAgain = false;
                // Goes through onVote so the resend still respects the one-per-minute gap.
                onVote();
            }
        });
    }

    /**
     * Builds the JSON body from live config (milestones, party, rewards) and the
     * batch's player stats.  Sends only the number keys — command text never
     * leaves the server.
     */
    String buildBody(List<VoteQueue.PlayerStats> players) {
        FileConfiguration cfg = plugin.getConfig();

        ConfigurationSection partySec = cfg.getConfigurationSection("vote-party");
        Json.Writer party = Json.object()
            .put("enabled", partySec != null && partySec.getBoolean("enabled", false))
            .put("current", plugin.queue().party())
            .put("threshold", Math.max(1, partySec == null ? 50
                : partySec.getInt("threshold", 50)));

        ConfigurationSection milestonesSec = cfg.getConfigurationSection("milestones");
        int every = 0;
        List<Integer> at = new ArrayList<>();
        if (milestonesSec != null) {
            if (milestonesSec.getBoolean("every.enabled", false)) {
                every = Math.max(0, milestonesSec.getInt("every.interval", 0));
            }
            at = sortedKeys(milestonesSec.getConfigurationSection("at"), Integer.MAX_VALUE);
            // sortedKeys is ascending, so truncation keeps the lowest thresholds.
            if (at.size() > MAX_MILESTONES) at = new ArrayList<>(at.subList(0, MAX_MILESTONES));
        }
        Json.Writer milestones = Json.object()
            .put("enabled", every > 0 || !at.isEmpty())
            .put("every", every)
            .putInts("at", at);

        Json.Writer monthlyTop = Json.object()
            .put("enabled", cfg.getBoolean("monthly-top.enabled", true))
            .putInts("ranks", sortedKeys(cfg.getConfigurationSection("monthly-top.rewards"), 3));

        Json.Writer streak = Json.object()
            .put("enabled", cfg.getBoolean("vote-streak.enabled", false))
            .putInts("at", sortedKeys(cfg.getConfigurationSection("vote-streak.rewards"), Integer.MAX_VALUE));

        List<Json.Writer> rows = new ArrayList<>(players.size());
        for (VoteQueue.PlayerStats ps : players) {
            rows.add(Json.object()
                .put("name", ps.name())
                .put("total", ps.total())
                .put("month", ps.month())
                .put("streak", ps.streak())
                .put("last", ps.last().isEmpty() ? null : ps.last()));
        }

        return Json.object()
            .put("month", YearMonth.now().toString())
            .put("party", party)
            .put("milestones", milestones)
            .put("monthly_top", monthlyTop)
            .put("streak", streak)
            .putObjects("players", rows)
            .build();
    }

    /** Positive numeric keys of a config section, ascending, capped at {@code max}. */
    private static List<Integer> sortedKeys(ConfigurationSection section, int max) {
        TreeSet<Integer> keys = new TreeSet<>();
        if (section != null) {
            for (String raw : section.getKeys(false)) {
                try {
                    int n = Integer.parseInt(raw.trim());
                    // Zero, negatives and values above max are dropped; the TreeSet also removes
                    // duplicates such as "5" and " 5".
                    if (n > 0 && n <= max) keys.add(n);
                } catch (NumberFormatException ignored) {
                    // not a number — not reportable
                }
            }
        }
        return new ArrayList<>(keys);
    }
}
