package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One server as the plugin needs it - a typed view of a listing from the feed,
 * assembled once instead of poking at the tree in ten places. Text is never null
 * and the lists are immutable.
 *
 * <p>{@link #bedrockIp} is the Bedrock address of a listing; Bedrock-only listings
 * fall back to {@link #ip} when it is empty.
 */
public record ServerEntry(
        long id,
        String name,
        String slug,
        String game,
        String platform,
        String tagline,
        String ip,
        String bedrockIp,
        String version,
        String country,
        List<String> tags,
        List<String> languages,
        boolean online,
        int players,
        int maxPlayers,
        String motd,
        int votesMonth,
        int votesTotal,
        double rating,
        String tier,
        String p2w,
        String url,
        String voteUrl,
        String website,
        String iconMaterial,
        String iconHead,
        String realmCode,
        boolean transfers,
        boolean acceptsTransfers,
        String transferHost,
        int transferPort,
        int matchPercent,
        List<String> reasons
) {
    public ServerEntry {
        // Normalise once: null text becomes empty, game and platform become lower-case.
        name = text(name);
        slug = text(slug);
        // Lower-cased here so isRealm, isBedrockOnly, isBrowserOnly and the game icon lookup can
        // compare exact strings.
        game = text(game).toLowerCase(Locale.ROOT);
        platform = text(platform).toLowerCase(Locale.ROOT);
        tagline = text(tagline);
        ip = text(ip);
        bedrockIp = text(bedrockIp);
        version = text(version);
        country = text(country);
        motd = text(motd);
        tier = text(tier);
        p2w = text(p2w);
        url = text(url);
        voteUrl = text(voteUrl);
        website = text(website);
        iconMaterial = text(iconMaterial);
        iconHead = text(iconHead);
        realmCode = text(realmCode);
        transferHost = text(transferHost);
        // Copied into unmodifiable lists, so a caller changing its own list later does not change
        // this entry.
        tags = immutable(tags);
        languages = immutable(languages);
        reasons = immutable(reasons);
    }

    public static ServerEntry from(Map<String, Object> raw) {
        String ip = Json.string(raw, "ip", "");
        Map<String, Object> transfer = Json.object(raw, "transfer");
        Map<String, Object> match = Json.object(raw, "match");

        String host = Json.string(transfer, "host", "");
        int port = (int) Json.number(transfer, "port", 0);
        // Without a transfer host the IP's host is used; an IP with no colon is taken whole.
        if (host.isEmpty()) host = hostOf(ip);
        // Without a transfer port, use the one in the IP, else Java's default.
        if (port <= 0) port = portOf(ip);

        // The match percent defaults to -1, which tells a listing with no match data apart from a
        // 0% match.
        return new ServerEntry(
                Json.number(raw, "id", 0),
                Json.string(raw, "name", "?"),
                Json.string(raw, "slug", ""),
                Json.string(raw, "game", "minecraft"),
                Json.string(raw, "platform", "java"),
                Json.string(raw, "tagline", ""),
                ip,
                Json.string(raw, "bedrock", ""),
                Json.string(raw, "version", ""),
                Json.string(raw, "country", ""),
                strings(Json.array(raw, "tags")),
                strings(Json.array(raw, "languages")),
                Json.bool(raw, "online", false),
                (int) Json.number(raw, "players", 0),
                (int) Json.number(raw, "max_players", 0),
                Json.string(raw, "motd", ""),
                (int) Json.number(raw, "votes_month", 0),
                (int) Json.number(raw, "votes_total", 0),
                ratingOf(raw),
                Json.string(raw, "tier", ""),
                Json.string(raw, "p2w", ""),
                Json.string(raw, "url", ""),
                Json.string(raw, "vote_url", ""),
                Json.string(raw, "website", ""),
                Json.string(raw, "icon_material", ""),
                Json.string(raw, "icon_head", ""),
                Json.string(raw, "realm_code", ""),
                Json.bool(transfer, "enabled", false),
                Json.bool(transfer, "accepts_transfers", false),
                host,
                port,
                (int) Json.number(match, "percent", -1),
                strings(Json.array(match, "reasons"))
        );
    }

    public boolean isRealm() {
        // A realm code marks a realm even when the platform says otherwise.
        return !realmCode.isEmpty() || platform.equals("realm");
    }

    /** A Bedrock-only listing. */
    public boolean isBedrockOnly() {
        return platform.equals("bedrock");
    }

    /** An Eaglercraft listing, played in a browser. */
    public boolean isBrowserOnly() {
        return platform.equals("eaglercraft");
    }

    /** A plain Java server - neither a realm, Bedrock-only nor browser-only. */
    public boolean javaReachable() {
        return !isRealm() && !isBedrockOnly() && !isBrowserOnly();
    }

    public String preferredAddress() {
        if (isRealm()) return "";
        // A Bedrock-only listing with no Bedrock address falls back to its plain address.
        if (isBedrockOnly()) return bedrockIp.isEmpty() ? address() : bedrockIp;
        return address();
    }

    /** The realm invite link, or empty when there is no realm code. */
    public String realmLink() {
        if (realmCode.isEmpty()) return "";
        // A full link is kept as given; a bare code is joined to the realms.gg prefix.
        return realmCode.startsWith("http") ? realmCode : "https://realms.gg/" + realmCode;
    }

    /** Whether the instant-join button should be offered at all for this server. */
    public boolean transferable(boolean requireListingOptIn) {
        if (!javaReachable()) return false;
        // Requires a host and a positive port; from() fills the port from the IP or 25565, so
        // entries it builds always have one.
        if (transferHost.isEmpty() || transferPort <= 0) return false;
        // With the opt-in required, both the enabled and accepts_transfers flags must be set.
        return !requireListingOptIn || (transfers && acceptsTransfers);
    }

    public String address() {
        if (!ip.isEmpty()) return ip;
        // With no IP, the transfer host and port stand in, such as "host:25565"; empty when
        // neither is known.
        return transferHost.isEmpty() ? "" : transferHost + ":" + transferPort;
    }

    /** "42/120", or just "42" when the server doesn't say what its cap is. */
    public String playerText() {
        // A cap of 0 or less is taken as unknown.
        return maxPlayers > 0 ? players + "/" + maxPlayers : String.valueOf(players);
    }

    /**
     * Tolerant: the rating may come as a number or as a numeric string. A value that
     * cannot be read is a listing with no stars - and nothing throws.
     */
    private static double ratingOf(Map<String, Object> raw) {
        Object value = raw == null ? null : raw.get("rating");
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static String hostOf(String ipPort) {
        int colon = ipPort.lastIndexOf(':');
        // lastIndexOf keeps everything before the final colon; a colon at index 0 leaves the value
        // whole.
        return colon > 0 ? ipPort.substring(0, colon) : ipPort;
    }

    private static int portOf(String ipPort) {
        int colon = ipPort.lastIndexOf(':');
        // A missing, trailing or leading colon, a non-number or a port outside 1..65535 all give
        // 25565.
        if (colon <= 0 || colon + 1 >= ipPort.length()) return 25565;
        try {
            int port = Integer.parseInt(ipPort.substring(colon + 1).trim());
            return port > 0 && port <= 65535 ? port : 25565;
        } catch (NumberFormatException ignored) {
            return 25565;
        }
    }

    private static List<String> strings(List<Object> values) {
        List<String> out = new ArrayList<>();
        for (Object value : values) {
            // Nulls and blank values are dropped, and numbers become their text.
            if (value == null) continue;
            String s = String.valueOf(value).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    private static List<String> immutable(List<String> list) {
        return list == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
