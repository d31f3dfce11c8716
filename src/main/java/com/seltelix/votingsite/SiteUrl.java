package com.seltelix.votingsite;

import java.net.URI;

/**
 * Normalizes the configured site URL/domain down to a clean origin - scheme://host[:port],
 * any trailing path or slash stripped.
 */
public final class SiteUrl {

    public static final String DEFAULT = "https://cubetally.example";

    private SiteUrl() {}

    /**
     * Reduce what an operator typed to a clean origin, or the default if it's blank. A bare
     * host gets https. Never throws: a garbled value just comes back path-stripped.
     */
    public static String normalize(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return DEFAULT;

        // Without a scheme, URI parsing would treat the host as a path and return no host.
        if (!s.contains("://")) s = "https://" + s; // bare host/domain -> https

        try {
            URI u = URI.create(s);
            if (u.getHost() == null) return s.replaceAll("/+$", "");
            String scheme = u.getScheme() == null ? "https" : u.getScheme().toLowerCase();
            // Port -1 means none was given, so the origin is left without a port.
            return scheme + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (IllegalArgumentException e) {
            // Unparseable even after the scheme fix - at least drop the trailing slash.
            return s.replaceAll("/+$", "");
        }
    }

    /** True if the value carries a path/query and was reduced to an origin, i.e. worth warning about. */
    public static boolean hadPath(String raw) {
        String n = normalize(raw);
        String s = raw == null ? "" : raw.trim().replaceAll("/+$", "");
        if (s.isEmpty()) return false;
        String bare = s.contains("://") ? s : "https://" + s;
        // Only a longer value counts, so a changed scheme case or an added https on a bare host is
        // not reported as a path.
        return !bare.equalsIgnoreCase(n) && bare.length() > n.length();
    }
}
