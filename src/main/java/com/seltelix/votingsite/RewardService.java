package com.seltelix.votingsite;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Reward logic for votes, queued deliveries, referral claims and monthly payouts.
 *
 * <p>Vote handling and command dispatch are marshalled onto the global region thread.
 */
public final class RewardService {

    private final VotingSitePlugin plugin;
    private final VoteQueue queue;

    public RewardService(VotingSitePlugin plugin, VoteQueue queue) {
        this.plugin = plugin;
        this.queue = queue;
    }

    /** Handle one confirmed vote. Safe to call from any thread. */
    public void handleVote(String username, String service) {
        if (username == null || username.isBlank()) return;

        Tasks.ensureGlobal(plugin, () -> {
            Player online = Bukkit.getPlayerExact(username);

            // Drop votes for players who have never logged in (configurable), so the queue
            // and the vote totals only hold names that can actually be claimed.
            boolean ignoreUnknown = plugin.getConfig().getBoolean("offline-queue.ignore-unknown-players", true);
            if (online == null && ignoreUnknown && !isKnownPlayer(username)) {
                if (plugin.debug()) plugin.getLogger().info("Ignored vote for unknown player " + username);
                return;
            }
            // The name goes into console commands, so one that no player has or could have is dropped
            // even with ignoring off.
            if (online == null && !isPlayerName(username)) {
                if (plugin.debug()) plugin.getLogger().info("Ignored vote for invalid player name " + username);
                return;
            }

            // The count is bumped before the reward runs, so the total passed to commands,
            // messages and milestones already includes this vote.
            VoteSites.Site site = plugin.voteSites().match(service);
            int total = queue.increment(username, site != null ? site.name() : service);

            // With the queue disabled an offline player is rewarded immediately by console
            // commands instead of waiting for their next join.
            if (online == null && plugin.getConfig().getBoolean("offline-queue.enabled", true)) {
                queue.queue(username, service);
                if (plugin.debug()) plugin.getLogger().info("Queued vote reward for offline player " + username);
            } else {
                runRewardCommands(username, service, total);
                if (online != null && plugin.getConfig().getBoolean("rewards.notify-player", true)) {
                    send(online, plugin.msg("vote-received", base(username, service, total)));
                }
            }

            if (plugin.getConfig().getBoolean("rewards.broadcast", true)) {
                broadcast(plugin.msg("broadcast", base(username, service, total)));
            }

            // Milestones and the party run on every counted vote, queued or not, since they key
            // off the total, not delivery.
            checkMilestones(username, service, total);
            bumpParty();
        });
    }

    /**
     * Is this a real player? Looks the name up through {@link UserCache} rather than
     * Bukkit.getOfflinePlayer(name), which would create a cache entry for any name asked.
     */
    private static boolean isKnownPlayer(String username) {
        OfflinePlayer op = UserCache.find(username);
        if (op != null && op.hasPlayedBefore()) return true;

        // Offline mode: the player's uuid is derived from their name, so look that uuid up.
        if (!Bukkit.getOnlineMode()) {
            // Offline-mode servers give a player the name-based type 3 uuid of "OfflinePlayer:"
            // plus the name, so the same uuid can be rebuilt here without a cache lookup.
            UUID derived = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
            return Bukkit.getOfflinePlayer(derived).hasPlayedBefore();
        }

        // Online mode: a uuid cannot be derived from a name, so a cache miss counts as unknown.
        return false;
    }

    /** A name a player has, or could have: only such names are put into console commands. */
    private static boolean isPlayerName(String username) {
        return VoteLink.VALID_NAME.matcher(username).matches() || isKnownPlayer(username);
    }

    /** Called on join: settle anything that arrived while they were offline. */
    public void deliverQueued(Player player) {
        // Draining first empties the queue, so a second join does not deliver the same rewards
        // twice.
        List<String> services = queue.drain(player.getName());
        if (services.isEmpty()) return;

        for (String service : services) {
            // Every queued service is paid with the current total, not the total it had when the
            // vote arrived.
            runRewardCommands(player.getName(), service, queue.total(player.getName()));
        }
        Map<String, String> ph = base(player.getName(), "queue", queue.total(player.getName()));
        // The queued count lets the message say how many votes were settled at once, e.g. 3 for
        // three queued votes.
        ph.put("queued", String.valueOf(services.size()));
        send(player, plugin.msg("vote-delivered", ph));
    }

    /** Claim the referral (welcome) reward for a player through the API. */
    public void claimReferral(String username, String address, CommandSender feedback) {
        if (username == null || username.isBlank()) return;
        ConfigurationSection ref = plugin.getConfig().getConfigurationSection("referral-reward");
        if (ref == null || !ref.getBoolean("enabled", false)) {
            if (feedback != null) feedback.sendMessage(VotingSitePlugin.color("&creferral-reward.enabled is false in config.yml."));
            return;
        }
        if (!plugin.api().isConfigured()) {
            if (feedback != null) feedback.sendMessage(plugin.msg("no-api"));
            return;
        }

        // The callback may run off the global thread; dispatch marshals the commands itself, while
        // the messages here are sent from whatever thread the API answers on.
        plugin.api().claimReferral(username, address, (referral, error) -> {
            if (error != null) {
                if (plugin.debug()) plugin.getLogger().warning("Referral claim failed for " + username + ": " + error);
                if (feedback != null) feedback.sendMessage(plugin.msg("api-error"));
                return;
            }
            if (referral == null || !referral.granted()) {
                String reason = referral == null ? "unknown" : referral.reason();
                if (plugin.debug()) plugin.getLogger().info("No referral for " + username + " (" + reason + ").");
                if (feedback != null) feedback.sendMessage(VotingSitePlugin.color("&7No claimable referral for &f" + username + " &8(&7" + reason + "&8)"));
                return;
            }

            Map<String, String> ph = base(username, "referral", queue.total(username));
            ph.put("source", referral.source());
            ph.put("corroborated", referral.corroborated() ? "network match" : "not corroborated");
            ph.put("site", plugin.getConfig().getString("site.name", "CubeTally"));

            // Commands run before the player is told, so the message follows the grant.
            dispatch(ref.getStringList("commands"), ph);

            Player online = Bukkit.getPlayerExact(username);
            if (online != null) send(online, plugin.msg("referral-reward", ph));
            if (ref.getBoolean("broadcast", false)) broadcast(plugin.msg("referral-broadcast", ph));

            // Always log who received the reward and how it was granted.
            plugin.getLogger().info("Granted the welcome reward to " + username
                    + " (referral source: " + referral.source()
                    + ", address " + (referral.corroborated()
                        ? ("matched (" + referral.match() + ")") : "not matched") + ").");
            if (feedback != null) feedback.sendMessage(VotingSitePlugin.color("&aGranted the welcome reward to &f" + username + "&a."));
        });
    }

    // -------------------------------------------------------------------------
    // Reward triggers
    // -------------------------------------------------------------------------

    private void runRewardCommands(String username, String service, int total) {
        // Prefer a per-site list for this service, otherwise the default.
        List<String> commands = plugin.voteSites().commandsFor(service);
        // A null list means no per-site override; an empty list stays empty and runs nothing.
        if (commands == null) commands = plugin.getConfig().getStringList("rewards.commands");
        dispatch(commands, base(username, service, total));
    }

    private void checkMilestones(String username, String service, int total) {
        ConfigurationSection milestones = plugin.getConfig().getConfigurationSection("milestones");
        if (milestones == null) return;

        int every = milestones.getInt("every.interval", 0);
        // With interval 10, totals 10, 20, 30 fire; an interval of zero or less disables this
        // rule, avoiding a modulo by zero.
        if (milestones.getBoolean("every.enabled", false) && every > 0 && total % every == 0) {
            dispatch(milestones.getStringList("every.commands"), base(username, service, total));
            announceMilestone(username, service, total);
        }

        ConfigurationSection at = milestones.getConfigurationSection("at");
        // Fixed milestones are keyed by the total as a string, so a key "25" fires exactly once at
        // 25 votes; both rules can fire for the same total.
        if (at != null && at.contains(String.valueOf(total))) {
            dispatch(at.getStringList(String.valueOf(total)), base(username, service, total));
            announceMilestone(username, service, total);
        }
    }

    /** The next total above {@code total} at which {@link #checkMilestones} fires, 0 for none. */
    public int nextMilestone(int total) {
        ConfigurationSection milestones = plugin.getConfig().getConfigurationSection("milestones");
        if (milestones == null) return 0;

        int next = 0;
        int every = milestones.getInt("every.interval", 0);
        if (milestones.getBoolean("every.enabled", false) && every > 0) next = (total / every + 1) * every;

        ConfigurationSection at = milestones.getConfigurationSection("at");
        if (at != null) {
            for (String key : at.getKeys(false)) {
                try {
                    int value = Integer.parseInt(key);
                    if (value > total && (next == 0 || value < next)) next = value;
                } catch (NumberFormatException notATotal) {
                    // checkMilestones never matches a key that is not a number
                }
            }
        }
        return next;
    }

    private void announceMilestone(String username, String service, int total) {
        Player online = Bukkit.getPlayerExact(username);
        if (online != null) send(online, plugin.msg("milestone", base(username, service, total)));
    }

    private void bumpParty() {
        ConfigurationSection party = plugin.getConfig().getConfigurationSection("vote-party");
        if (party == null || !party.getBoolean("enabled", false)) return;

        // A threshold below 1 is raised to 1, so every vote then starts a party.
        int threshold = Math.max(1, party.getInt("threshold", 50));
        int count = queue.bumpParty();
        // The party counter resets before the commands run, so votes arriving during the payout
        // count towards the next party.
        if (count >= threshold) {
            queue.resetParty();
            Map<String, String> ph = new HashMap<>();
            ph.put("threshold", String.valueOf(threshold));
            ph.put("party", String.valueOf(count));
            broadcast(plugin.msg("party-reached", ph));
            dispatch(party.getStringList("commands"), ph);
        } else {
            int announceEvery = party.getInt("announce-every", 0);
            if (announceEvery > 0 && count % announceEvery == 0) {
                Map<String, String> ph = new HashMap<>();
                ph.put("party", String.valueOf(count));
                ph.put("threshold", String.valueOf(threshold));
                ph.put("remaining", String.valueOf(threshold - count));
                broadcast(plugin.msg("party-progress", ph));
            }
        }
    }

    /** Pay out monthly top rewards to the first three entries. */
    public void payMonthlyTop(List<VoteApiClient.TopEntry> top, String month) {
        ConfigurationSection rewards = plugin.getConfig().getConfigurationSection("monthly-top.rewards");
        if (rewards == null || top == null || top.isEmpty()) return;

        boolean announce = plugin.getConfig().getBoolean("monthly-top.broadcast", true);
        // Only ranks 1 to 3 pay, and fewer when the list is shorter; rank n reads its commands
        // from key "n".
        for (int rank = 1; rank <= Math.min(3, top.size()); rank++) {
            VoteApiClient.TopEntry entry = top.get(rank - 1);
            // The site's names go into console commands, so the same names are dropped as in handleVote.
            if (!isPlayerName(entry.username())) continue;
            Map<String, String> ph = base(entry.username(), "monthly-top", entry.votes());
            ph.put("rank", String.valueOf(rank));
            ph.put("month", month);
            ph.put("votes", String.valueOf(entry.votes()));
            dispatch(rewards.getStringList(String.valueOf(rank)), ph);
            if (announce) broadcast(plugin.msg("monthly-top", ph));
        }
        plugin.getLogger().info("Paid out monthly top rewards for " + month + ".");
    }

    // -------------------------------------------------------------------------
    // Plumbing
    // -------------------------------------------------------------------------

    private Map<String, String> base(String username, String service, int total) {
        Map<String, String> ph = new HashMap<>();
        ph.put("player", username);
        ph.put("service", service == null ? "" : service);
        ph.put("votes", String.valueOf(total));
        // These lookups hit the queue on every call, so each placeholder map reflects the counts
        // at the time it is built.
        ph.put("month", String.valueOf(queue.month(username)));
        ph.put("total", String.valueOf(queue.serverTotal()));
        return ph;
    }

    /** Replace %token% placeholders, then dispatch as console on the global region. */
    private void dispatch(List<String> commands, Map<String, String> placeholders) {
        if (commands == null || commands.isEmpty()) return;

        List<String> resolved = new ArrayList<>(commands.size());
        for (String command : commands) {
            String out = command;
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                // Placeholders are substituted in map order and a value containing another %token%
                // may be replaced again by a later entry.
                out = out.replace("%" + e.getKey() + "%", e.getValue());
            }
            // A leading slash is dropped because the console dispatches commands without one.
            resolved.add(out.startsWith("/") ? out.substring(1) : out);
        }

        // Resolution happens on the caller's thread; only the dispatch itself is moved to the
        // global region.
        Tasks.ensureGlobal(plugin, () -> {
            for (String command : resolved) {
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Reward command failed: '" + command + "' - " + ex.getMessage());
                }
            }
        });
    }

    private void broadcast(String message) {
        // An empty message is how a disabled message is skipped rather than sent as a blank line.
        if (message == null || message.isEmpty()) return;
        Bukkit.broadcastMessage(message);
    }

    private void send(Player player, String message) {
        if (message == null || message.isEmpty()) return;
        player.sendMessage(message);
    }
}
