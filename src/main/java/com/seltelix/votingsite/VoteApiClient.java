package com.seltelix.votingsite;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Talks to the voting site's API.
 *
 * <p>Every call is asynchronous; results are handed to the callback through
 * {@link Tasks#global}, and dropped once the plugin is disabled.
 */
public final class VoteApiClient {

    /** One vote as reported by the site. */
    public record Vote(long id, String username, long timestamp) {}

    /** One entry on the site leaderboard. */
    public record TopEntry(String username, int votes) {}

    /** A result handed back to the caller; error is null on success. */
    public interface Callback<T> {
        void done(T result, String error);
    }

    private final VotingSitePlugin plugin;
    private final HttpClient http;
    private final String baseUrl;
    private final String apiKey;
    private final Duration timeout;

    public VoteApiClient(VotingSitePlugin plugin, String baseUrl, String apiKey, int timeoutSeconds) {
        this.plugin = plugin;
        // Null url or key become empty strings, so isConfigured treats them as blank and every
        // request short-circuits with "api-not-configured".
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.apiKey = apiKey == null ? "" : apiKey;
        // A timeout below one second is raised to one; the same duration bounds both the connect
        // and the whole request.
        this.timeout = Duration.ofSeconds(Math.max(1, timeoutSeconds));
        this.http = HttpClient.newBuilder()
            .connectTimeout(this.timeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /** True if the api url and key look filled in. */
    public boolean isConfigured() {
        // A key still starting with the template's "PASTE-" prefix counts as not configured.
        return !baseUrl.isBlank() && !apiKey.isBlank() && !apiKey.startsWith("PASTE-");
    }

    /** Fetch up to {@code limit} votes that have not been rewarded yet. */
    public void fetchUnclaimed(int limit, Callback<List<Vote>> callback) {
        get("/api/v1/votes/unclaimed?limit=" + limit, callback, body -> {
            List<Vote> out = new ArrayList<>();
            for (Object item : Json.asArray(Json.parse(body))) {
                Map<String, Object> o = Json.asObject(item);
                out.add(new Vote(
                    Json.number(o, "id", 0L),
                    Json.string(o, "username", ""),
                    Json.number(o, "timestamp", 0L)
                ));
            }
            return out;
        });
    }

    /** Mark these vote ids claimed. Callback gets how many the site confirmed. */
    public void claim(Collection<Long> ids, Callback<Integer> callback) {
        // The key is sent in the JSON body as well as in the X-Api-Key header; post does not add
        // it to the query string.
        StringBuilder json = new StringBuilder("{\"key\":").append(Json.quote(apiKey)).append(",\"ids\":[");
        int i = 0;
        for (Long id : ids) {
            // Ids are comma-joined; an empty collection yields "ids":[].
            json.append(i++ > 0 ? "," : "").append(id);
        }
        json.append("]}");

        post("/api/v1/votes/claim", json.toString(), callback, body -> {
            Map<String, Object> o = Json.asObject(Json.parse(body));
            // The count is narrowed from long to int; a missing "claimed" field reads as zero.
            return (int) Json.number(o, "claimed", 0L);
        });
    }

    /** Fetch the top {@code limit} voters from the site. */
    public void fetchTop(int limit, Callback<List<TopEntry>> callback) {
        get("/api/v1/top?limit=" + limit, callback, body -> {
            List<TopEntry> out = new ArrayList<>();
            for (Object item : Json.asArray(Json.parse(body))) {
                Map<String, Object> o = Json.asObject(item);
                out.add(new TopEntry(Json.string(o, "username", ""), (int) Json.number(o, "votes", 0L)));
            }
            return out;
        });
    }

    /**
     * Ask the site whether {@code username} has voted recently.
     * The callback gets a non-null Boolean on success, null if the request failed.
     */
    public void checkVoted(String username, Callback<Boolean> callback) {
        get("/api/v1/votes/check?username=" + enc(username), callback, body -> {
            Map<String, Object> o = Json.asObject(Json.parse(body));
            return Json.bool(o, "voted_recently", false);
        });
    }

    /** What the site answered about a referral. */
    public record Referral(boolean granted, String reason, String source, long seenAgo,
                           boolean corroborated, String match) {}

    /** Ask whether the player is eligible for a referral; a blank {@code address} is left out. */
    public void checkReferral(String username, String address, Callback<Referral> callback) {
        get("/api/v1/referral/check?username=" + enc(username) + ipParam(address), callback, body -> {
            // checkReferral reads the verdict from "eligible" while claimReferral reads it from
            // "granted"; both share the other fields.
            return referralOf(Json.asObject(Json.parse(body)), "eligible");
        });
    }

    /** Record the referral. {@code address} may be {@code null} or blank; it is then left out. */
    public void claimReferral(String username, String address, Callback<Referral> callback) {
        Json.Writer json = Json.object().put("key", apiKey).put("username", username);
        if (address != null && !address.isBlank()) json.put("ip", address);
        post("/api/v1/referral/claim", json.build(), callback, body -> {
            return referralOf(Json.asObject(Json.parse(body)), "granted");
        });
    }

    /** What the site did with a relayed claim command. */
    public record ClaimCommandResult(boolean ok, boolean matched) {}

    /** Relay an in-game claim command decision to the site. Errors resolve to null. */
    public void reportClaimCommand(String code, boolean op, String player, Callback<ClaimCommandResult> callback) {
        Json.Writer json = Json.object().put("key", apiKey).put("code", code).put("op", op);
        if (player != null && !player.isBlank()) json.put("player", player);
        post("/api/v1/claim/command", json.build(), callback, body -> {
            Map<String, Object> o = Json.asObject(Json.parse(body));
            // Missing fields read as false, so a malformed but parseable body gives ok=false
            // rather than an error.
            return new ClaimCommandResult(Json.bool(o, "ok", false), Json.bool(o, "matched", false));
        });
    }

    private static String ipParam(String address) {
        return address != null && !address.isBlank() ? "&ip=" + enc(address) : "";
    }

    private static Referral referralOf(Map<String, Object> o, String verdict) {
        return new Referral(
            Json.bool(o, verdict, false),
            Json.string(o, "reason", "unknown"),
            Json.string(o, "source", ""),
            o.get("seen_ago") == null ? -1L : Json.number(o, "seen_ago", -1L),
            Json.bool(o, "corroborated", false),
            Json.string(o, "match", "none")
        );
    }

    /** Fetch the site's server info. */
    public void fetchServer(Callback<Map<String, Object>> callback) {
        get("/api/v1/server", callback, body -> Json.asObject(Json.parse(body)));
    }

    private interface Parser<T> { T parse(String body) throws Exception; }

    private <T> void get(String path, Callback<T> callback, Parser<T> parser) {
        if (!isConfigured()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        // Paths that already carry a query get the key appended with "&", e.g. "/top?limit=10"
        // becomes "/top?limit=10&key=…".
        String sep = path.contains("?") ? "&" : "?";
        String url = baseUrl + path + sep + "key=" + enc(apiKey);
        send(HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET(), callback, parser);
    }

    private <T> void post(String path, String body, Callback<T> callback, Parser<T> parser) {
        if (!isConfigured()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        send(
            HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)),
            callback, parser
        );
    }

    /**
     * Every outcome (transport error, non-2xx, parse failure or success) ends in exactly one reply
     * call.
     */
    private <T> void send(HttpRequest.Builder builder, Callback<T> callback, Parser<T> parser) {
        HttpRequest request = builder
            .header("Accept", "application/json")
            .header("User-Agent", "VotingSite-Plugin/" + plugin.getDescription().getVersion())
            .header("X-Api-Key", apiKey)
            .build();

        http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .whenComplete((response, error) -> {
                if (error != null) {
                    reply(callback, null, error.getClass().getSimpleName() + ": " + error.getMessage());
                    return;
                }
                // Any status outside 200–299 is an error; the body is not parsed.
                if (response.statusCode() / 100 != 2) {
                    reply(callback, null, "HTTP " + response.statusCode());
                    return;
                }
                if (plugin.debug()) {
                    // The key travels in the query string; keep it out of the log.
                    String shownUri = request.uri().toString().replace("key=" + enc(apiKey), "key=***");
                    plugin.getLogger().info("API " + shownUri + " -> " + truncate(response.body()));
                }
                try {
                    T result = parser.parse(response.body());
                    reply(callback, result, null);
                } catch (Exception ex) {
                    reply(callback, null, "bad response: " + ex.getMessage());
                }
            });
    }

    private <T> void reply(Callback<T> callback, T result, String error) {
        if (callback == null) return;
        // Results arriving after the plugin is disabled are dropped, since no task can be
        // scheduled then.
        if (!plugin.isEnabled()) return;
        // The callback runs through Tasks.global, not on the HTTP client's thread.
        Tasks.global(plugin, () -> callback.done(result, error));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String truncate(String s) {
        // Bodies longer than 300 characters are cut to 300 plus an ellipsis so debug logs stay
        // short.
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }
}
