package com.seltelix.votingsite;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** Persists the running tallies + an offline reward queue in votes.yml. */
public final class VoteQueue {

    /** Cap on remembered vote ids. */
    private static final int MAX_SEEN_IDS = 5000;

    private final VotingSitePlugin plugin;
    private final File file;
    private final FileConfiguration data;
    /** Vote ids already handled, oldest first. */
    private final Set<Long> seen = new LinkedHashSet<>();

    public VoteQueue(VotingSitePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "votes.yml");
        this.data = new YamlConfiguration();
        try {
            if (file.isFile()) data.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // Going on empty would save over every count and queued reward in it.
            throw new IllegalStateException("votes.yml could not be read and is left as it is: " + ex.getMessage(), ex);
        }
        for (String raw : data.getStringList("meta.seen-ids")) {
            // Unparseable ids in votes.yml are skipped rather than failing the load.
            try { seen.add(Long.parseLong(raw)); } catch (NumberFormatException ignored) {}
        }
        // Checked only at construction; a month change while running is picked up on the next
        // load.
        rollMonthIfNeeded();
    }

    private static String key(String player) {
        // Counts and queues are keyed case-insensitively; the original spelling is kept under
        // ".name". Default-locale lower-casing.
        return player.toLowerCase();
    }

    public synchronized int total(String player) {
        return tally(player).total();
    }

    public synchronized int month(String player) {
        return tally(player).monthOn(LocalDate.now());
    }

    /** The player's run of consecutive vote days, as of today. */
    public synchronized int streak(String player) {
        return tally(player).streakOn(LocalDate.now());
    }

    /** ISO day of the player's last vote, "" for none. */
    public synchronized String last(String player) {
        return tally(player).last();
    }

    public synchronized int bestStreak(String player) {
        return data.getInt("counts." + key(player) + ".best-streak", 0);
    }

    public synchronized int serverTotal() {
        return data.getInt("meta.total", 0);
    }

    public synchronized int serverMonth() {
        return data.getInt("meta.month-total", 0);
    }

    /** The player's votes from one site (a vote-sites key or service name), all-time or this month. */
    public synchronized int siteVotes(String player, String site, boolean month) {
        return data.getInt("counts." + key(player) + ".sites." + siteKey(site) + (month ? ".month" : ".total"), 0);
    }

    public synchronized int serverSiteVotes(String site, boolean month) {
        return data.getInt("meta.sites." + siteKey(site) + (month ? ".month" : ".total"), 0);
    }

    private VoteTally tally(String player) {
        String k = "counts." + key(player);
        // Counts written before month-key existed belong to meta.month, the month they were kept for.
        return new VoteTally(data.getInt(k + ".total", 0), data.getInt(k + ".month", 0),
                data.getString(k + ".month-key", data.getString("meta.month", "")),
                data.getString(k + ".last", ""), data.getInt(k + ".streak", 0));
    }

    private static String siteKey(String site) {
        // A dot is Bukkit's config path separator, so it cannot stand in a key.
        return site.toLowerCase(Locale.ROOT).replace('.', '_');
    }

    /** Count one vote from {@code site} for the player (and the server) and save. */
    public synchronized int increment(String player, String site) {
        String k = "counts." + key(player);
        VoteTally tally = tally(player).next(LocalDate.now());

        data.set(k + ".total", tally.total());
        data.set(k + ".month", tally.month());
        data.set(k + ".month-key", tally.monthKey());
        data.set(k + ".last", tally.last());
        data.set(k + ".streak", tally.streak());
        data.set(k + ".best-streak", Math.max(tally.streak(), bestStreak(player)));
        data.set(k + ".name", player);
        // Reads meta.total through serverTotal, which is safe here because the lock is reentrant.
        data.set("meta.total", serverTotal() + 1);
        data.set("meta.month-total", serverMonth() + 1);
        if (site != null && !site.isBlank()) {
            for (String path : List.of(k + ".sites." + siteKey(site), "meta.sites." + siteKey(site))) {
                data.set(path + ".total", data.getInt(path + ".total", 0) + 1);
                data.set(path + ".month", data.getInt(path + ".month", 0) + 1);
            }
        }
        save();
        return tally.total();
    }

    /** Zero every month counter when the calendar month rolls over (total kept). */
    private void rollMonthIfNeeded() {
        String current = YearMonth.now().toString();
        if (current.equals(data.getString("meta.month", ""))) return;

        // When the month changes, every player's month count is reset to 0, but their totals stay.
        if (data.isConfigurationSection("counts")) {
            for (String player : data.getConfigurationSection("counts").getKeys(true)) {
                // A name with a dot nests its entry deeper, so entries are found by the name each keeps.
                if (!data.isString("counts." + player + ".name")) continue;
                data.set("counts." + player + ".month", 0);
                zeroSiteMonths("counts." + player + ".sites");
            }
        }
        data.set("meta.month-total", 0);
        zeroSiteMonths("meta.sites");
        data.set("meta.month", current);
        save();
    }

    private void zeroSiteMonths(String path) {
        if (!data.isConfigurationSection(path)) return;
        for (String site : data.getConfigurationSection(path).getKeys(false)) {
            data.set(path + "." + site + ".month", 0);
        }
    }

    /**
     * Remember a handled vote id. Returns false if it was already remembered;
     * ids of 0 or less are always accepted and not stored. Only the newest
     * {@link #MAX_SEEN_IDS} ids are kept.
     */
    public synchronized boolean markSeen(long voteId) {
        // Ids of zero or less (as when the site omits "id") never count as duplicates.
        if (voteId <= 0) return true;
        if (!seen.add(voteId)) return false;
        while (seen.size() > MAX_SEEN_IDS) {
            // LinkedHashSet keeps insertion order, so the first element is the oldest id.
            seen.remove(seen.iterator().next()); // drop the oldest insertion
        }
        List<String> ids = new ArrayList<>(seen.size());
        for (long id : seen) ids.add(String.valueOf(id));
        data.set("meta.seen-ids", ids);
        // The whole id list is rewritten and saved on every new id, up to 5000 entries.
        save();
        return true;
    }

    /** Queue one unit for a player who is currently offline. */
    public synchronized void queue(String player, String service) {
        String k = "queue." + key(player);
        List<String> pending = new ArrayList<>(data.getStringList(k));
        pending.add(service + "|" + System.currentTimeMillis());

        // Oldest entries are dropped beyond the cap; a configured value below 1 still keeps one
        // entry.
        int max = Math.max(1, plugin.getConfig().getInt("offline-queue.max-per-player", 50));
        while (pending.size() > max) pending.remove(0);

        data.set(k, pending);
        save();
    }

    /** Take every queued unit for a player and clear it. Returns the services. */
    public synchronized List<String> drain(String player) {
        String k = "queue." + key(player);
        List<String> pending = data.getStringList(k);
        if (pending.isEmpty()) return List.of();

        // Cleared and saved before returning, so a reward that later fails is not requeued.
        data.set(k, null);
        save();

        List<String> services = new ArrayList<>(pending.size());
        // Entries are "service|millis"; only the service part is returned, and a service
        // containing "|" is cut at the first one.
        for (String entry : pending) services.add(entry.split("\\|", 2)[0]);
        return services;
    }

    public synchronized boolean hasQueued(String player) {
        return !data.getStringList("queue." + key(player)).isEmpty();
    }

    /** Current vote party count, persisted in votes.yml. */
    public synchronized int party() {
        return data.getInt("meta.party", 0);
    }

    /** Add one to the vote party count; returns the new count. */
    public synchronized int bumpParty() {
        int party = party() + 1;
        data.set("meta.party", party);
        save();
        return party;
    }

    /** Reset the vote party count to zero. */
    public synchronized void resetParty() {
        data.set("meta.party", 0);
        save();
    }

    public synchronized void save() {
        try {
            // Save is attempted only if the data folder exists or can be created; otherwise
            // nothing is written and nothing is logged.
            if (plugin.getDataFolder().exists() || plugin.getDataFolder().mkdirs()) {
                data.save(file);
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save votes.yml: " + ex.getMessage());
        }
    }
}
