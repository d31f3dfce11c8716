/*
 * Answers the votingsite placeholders for PlaceholderAPI. Each request is lowercased and mapped to
 * a canonical key by alias(), then answered from the plugin's vote queue, its cached top list or
 * its config. Server-wide keys and the top_ and server_site_ keys are answered before any player
 * is needed. Player keys return "" when there is no player name, and unknown or malformed keys
 * return null. hook() and unhook() keep at most one registered instance in a static field, so a
 * second hook does nothing until unhook clears it.
 */
package com.seltelix.votingsite;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PapiExpansion extends PlaceholderExpansion {
    /**
     * Null when nothing is registered; hook() checks it, and unhook() resets it so a later hook
     * can register again.
     */
    private static PapiExpansion registered;

    private final VotingSitePlugin plugin;

    private PapiExpansion(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion exactly once. */
    static void hook(VotingSitePlugin plugin) {
        if (registered != null) return;
        PapiExpansion expansion = new PapiExpansion(plugin);
        if (expansion.register()) {
            registered = expansion;
            plugin.getLogger().info("Hooked into PlaceholderAPI (%votingsite_...% placeholders).");
        } else {
            plugin.getLogger().warning("PlaceholderAPI refused the votingsite placeholders.");
        }
    }

    /** Unregisters the expansion if it was registered. */
    static void unhook() {
        if (registered == null) return;
        try {
            registered.unregister();
        } catch (Throwable ignored) {
            // best effort
        }
        // Cleared even if unregister threw, so the next hook() is not blocked by a stale instance.
        registered = null;
    }

    @Override
    public String getIdentifier() {
        return "votingsite";
    }

    @Override
    public String getAuthor() {
        return "SelteLix";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        String p = alias(params.toLowerCase(Locale.ROOT));
        switch (p) {
            case "server_votes":
                return String.valueOf(plugin.queue().serverTotal());
            case "server_votes_month":
                return String.valueOf(plugin.queue().serverMonth());
            case "party_votes":
                return String.valueOf(plugin.queue().party());
            case "party_needed":
                // Clamped at zero once the party passes the threshold, e.g. threshold 50 and 47
                // party votes give "3", while 52 party votes give "0".
                return String.valueOf(Math.max(0, partyThreshold() - plugin.queue().party()));
            case "vote_url":
                return plugin.voteUrl();
            default:
                break;
        }
        // top_position is excluded here because it depends on the player and is answered further
        // down; top_month_position reaches it through alias().
        if (p.startsWith("top_") && !p.equals("top_position")) return top(p);
        // Server-wide per-website totals: %votingsite_server_site_<alias>_votes% / _votes_month.
        if (p.startsWith("server_site_")) return site(p.substring("server_site_".length()), null);

        // Every key below needs a player name, so a missing player yields an empty string rather
        // than null.
        String name = offlinePlayer == null ? null : offlinePlayer.getName();
        if (name == null) return "";
        VoteQueue queue = plugin.queue();

        // Per-website totals for the player: %votingsite_site_<alias>_votes% / _votes_month.
        if (p.startsWith("site_")) return site(p.substring("site_".length()), name);

        switch (p) {
            case "votes":
                return String.valueOf(queue.total(name));
            case "votes_month":
                return String.valueOf(queue.month(name));
            case "streak":
                return String.valueOf(queue.streak(name));
            case "last_vote":
                return queue.last(name);
            case "best_streak":
                return String.valueOf(queue.bestStreak(name));
            case "next_milestone":
                int total = queue.total(name);
                int next = plugin.rewards().nextMilestone(total);
                // A next milestone of 0 is shown as empty; otherwise the result is the votes still
                // needed, e.g. a total of 8 and a next milestone of 10 give "2".
                return next == 0 ? "" : String.valueOf(next - total);
            case "top_position":
                List<VoteApiClient.TopEntry> snapshot = plugin.cachedTop();
                // The position is the 1-based index in the cached snapshot, matched
                // case-insensitively, so it is only as fresh as that cache.
                for (int i = 0; i < snapshot.size(); i++) {
                    if (snapshot.get(i).username().equalsIgnoreCase(name)) return String.valueOf(i + 1);
                }
                return "";
            default:
                return null; // unknown placeholder
        }
    }

    /**
     * %votingsite_[server_]site_<alias>_votes[_month]% — a website resolved by its
     * alias.  {@code player} is null for the server-wide variant.
     */
    private String site(String rest, String player) {
        boolean month;
        String alias;
        // Only the suffix is removed, so an alias may itself contain underscores, e.g.
        // "my_site_votes_month" gives alias "my_site" with month true.
        if (rest.endsWith("_votes_month")) {
            month = true;
            alias = rest.substring(0, rest.length() - "_votes_month".length());
        } else if (rest.endsWith("_votes")) {
            month = false;
            alias = rest.substring(0, rest.length() - "_votes".length());
        } else {
            return null;
        }
        // A bare "_votes" or "_votes_month" leaves no alias and is treated as unknown.
        if (alias.isEmpty()) return null;
        VoteQueue queue = plugin.queue();
        return String.valueOf(player == null ? queue.serverSiteVotes(alias, month)
            : queue.siteVotes(player, alias, month));
    }

    /** Alternative placeholder names mapped onto the canonical keys above. */
    private static final Map<String, String> ALIASES = new HashMap<>();
    static {
        ALIASES.put("total_alltime", "votes");
        ALIASES.put("total_monthly", "votes_month");
        ALIASES.put("dailyvotestreak", "streak");
        ALIASES.put("bestdailyvotestreak", "best_streak");
        ALIASES.put("votepartyvotescurrent", "party_votes");
        ALIASES.put("votepartyvotesneeded", "party_needed");
        ALIASES.put("globalalltimetotal", "server_votes");
        ALIASES.put("globalmonthtotal", "server_votes_month");
        ALIASES.put("top_month_position", "top_position");
    }

    /** Maps accepted aliases onto the canonical key names (see {@link #ALIASES}). */
    private static String alias(String p) {
        String mapped = ALIASES.get(p);
        if (mapped != null) return mapped;
        // top_monthvotes_3 becomes top_3_votes.
        if (p.startsWith("top_monthvotes_")) return "top_" + p.substring("top_monthvotes_".length()) + "_votes";
        // top_month_2 becomes top_2_name, which top() then resolves.
        if (p.startsWith("top_month_")) return "top_" + p.substring("top_month_".length()) + "_name";
        return p;
    }

    private int partyThreshold() {
        // A configured threshold below 1 is raised to 1; a missing key counts as 50.
        return Math.max(1, plugin.getConfig().getInt("vote-party.threshold", 50));
    }

    private String top(String p) {
        String[] parts = p.split("_"); // top_<rank>_name | top_<rank>_votes
        // Only three segments are accepted, e.g. top_3_votes; a part such as top_3 or
        // top_3_x_votes returns null.
        if (parts.length != 3) return null;
        int rank;
        try {
            rank = Integer.parseInt(parts[1]);
        } catch (NumberFormatException notARank) {
            return null;
        }
        boolean wantName = parts[2].equals("name");
        if (!wantName && !parts[2].equals("votes")) return null;
        List<VoteApiClient.TopEntry> snapshot = plugin.cachedTop();
        // A valid rank beyond the snapshot, or below 1, gives an empty name or "0" instead of
        // null, so the placeholder still renders while the list is short.
        if (rank < 1 || rank > snapshot.size()) return wantName ? "" : "0";
        VoteApiClient.TopEntry entry = snapshot.get(rank - 1);
        return wantName ? entry.username() : String.valueOf(entry.votes());
    }
}
