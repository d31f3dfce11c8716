package com.seltelix.votingsite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Vote sites from the {@code vote-sites} section of config.yml: the Votifier
 * service name each one pushes with, the link shown to players, and an optional
 * command list. Service names that match no configured site are remembered.
 */
public final class VoteSites {

    /** One configured site. {@code name} is the config key. */
    public record Site(String name, String service, String url, List<String> commands) {}

    /** Normalised serviceName → site. Rebuilt on every load. */
    private final Map<String, Site> byService = new LinkedHashMap<>();

    /** Service names that matched no configured site, most recent last. */
    private final Set<String> unmatched = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * At most five unrecognised service names are kept.
     */
    private static final int MAX_UNMATCHED = 5;

    /** Rebuild from the given root's vote-sites section. Safe on a missing section. */
    public void load(ConfigurationSection main) {
        // Cleared first, so sites removed from config disappear on reload even when the section is
        // gone.
        byService.clear();
        ConfigurationSection section = main == null ? null : main.getConfigurationSection("vote-sites");
        if (section == null) return;

        for (String name : section.getKeys(false)) {
            ConfigurationSection site = section.getConfigurationSection(name);
            if (site == null) continue;

            // The service defaults to the site's config key.
            String service = site.getString("service", name).trim();
            // A blank service makes the site unmatchable and it is skipped.
            if (service.isEmpty()) continue;

            // Two sites normalising to the same service name collide; the later one replaces the
            // earlier.
            byService.put(norm(service), new Site(
                name,
                service,
                site.getString("url", "").trim(),
                site.getStringList("commands")
            ));
        }
    }

    /** The configured site for a serviceName, or null. */
    public Site match(String serviceName) {
        return serviceName == null ? null : byService.get(norm(serviceName));
    }

    /** Every configured site, in config order. */
    public List<Site> all() {
        // A copy, so callers cannot change the map.
        return new ArrayList<>(byService.values());
    }

    public boolean isEmpty() {
        return byService.isEmpty();
    }

    /** The site's own command list, or null when it has none. */
    public List<String> commandsFor(String serviceName) {
        Site site = match(serviceName);
        // An empty command list is reported as null so callers can fall back to default rewards.
        return (site == null || site.commands().isEmpty()) ? null : site.commands();
    }

    /**
     * Remember an unrecognised service exactly as it arrived. Blank names are
     * ignored; only the most recent few are kept.
     */
    public void rememberUnmatched(String rawServiceName) {
        if (rawServiceName == null || rawServiceName.isBlank()) return;
        // Remove, add and trim run as one step under the set's own lock, which the synchronized
        // wrapper also uses.
        synchronized (unmatched) {
            unmatched.remove(rawServiceName); // re-add at the end: most recent wins the cap
            unmatched.add(rawServiceName);
            while (unmatched.size() > MAX_UNMATCHED) {
                unmatched.remove(unmatched.iterator().next());
            }
        }
    }

    /** Remembered unrecognised services, oldest first. */
    public List<String> unmatched() {
        synchronized (unmatched) {
            // Copying must hold the lock, because iterating a synchronized set is not atomic.
            return new ArrayList<>(unmatched);
        }
    }

    private static String norm(String s) {
        // Root-locale lower-casing keeps matching independent of the server locale.
        return s.trim().toLowerCase(Locale.ROOT);
    }
}
