/*
 * Wraps the site's HTTP API for the server browser. Each public method checks the configuration
 * first, then answers from a per-key in-memory cache while that entry is fresh, and otherwise
 * issues an asynchronous request through get or send. send adds the common headers and turns
 * transport errors, non-2xx statuses and parser exceptions into error strings. It hands every
 * outcome to reply, which delivers it on the scheduler. Successful results are stored in the
 * caches. The three endpoint-missing flags, set on an HTTP 404, short-circuit later calls until
 * clearCache resets them along with all caches. Site URL and key are re-read from the plugin
 * config on each call, so after a reload only clearCache is needed.
 */
package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.Json;
import com.seltelix.votingsite.SiteUrl;
import com.seltelix.votingsite.Tasks;
import com.seltelix.votingsite.VoteApiClient;
import com.seltelix.votingsite.VotingSitePlugin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client for the site endpoints the explorer uses: server browsing, vote status, saved searches,
 * per-server vote cooldowns and telemetry. Every call reports failure through the callback
 * instead of throwing.
 *
 * <ul>
 *   <li>{@code GET /api/servers} - public, no auth. Backs the browse screen.</li>
 *   <li>{@code GET /api/v1/player/streak} - authenticated. Falls back to
 *       {@code /api/v1/votes/check}, which has no streak.</li>
 *   <li>{@code GET /api/v1/player/searches} - authenticated.</li>
 *   <li>{@code GET /api/v1/player/votes} - authenticated.</li>
 *   <li>{@code POST /api/v1/telemetry} - authenticated.</li>
 * </ul>
 */
public final class ExplorerApi {

    /** One page of {@code GET /api/servers} results. */
    public record Page(List<ServerEntry> servers, int total, int page, int pages) {
        /**
         * Stands for no results as page 1 of 1, the same lower bound browse enforces by clamping
         * pages to at least 1.
         */
        public static Page empty() {
            return new Page(List.of(), 0, 1, 1);
        }
    }

    /** Vote status for one voter, including when the next vote counts. */
    public record VoteStatus(String username, int streak, int votesMonth, int votesTotal, boolean canVoteNow,
                             long nextVoteAt, String voteUrl) {
    }

    /** A saved search the voter can replay from inside the menu. */
    public record SavedSearch(long id, String name, String query) {
    }

    /** Remaining vote cooldowns per server id for one voter. */
    public record VoteBook(Map<Long, Long> cooldowns, int cooldownHours) {
        /**
         * No cooldowns known, with the same 24-hour default that voteCooldowns uses when the
         * response omits cooldown_hours.
         */
        public static VoteBook empty() {
            return new VoteBook(Map.of(), 24);
        }

        /** Cooldown left on this server; 0 when none is known. */
        public long leftFor(long serverId) {
            // Keys are server ids, and voteCooldowns only stores positive values, so a missing key
            // means the server is ready.
            Long left = cooldowns.get(serverId);
            return left == null ? 0 : left;
        }

        /** True when no cooldown is left for this server. */
        public boolean ready(long serverId) {
            return leftFor(serverId) <= 0;
        }
    }

    /**
     * Cache entry stamped with an absolute wall-clock expiry in milliseconds; with cacheSeconds 30
     * and a write at time t, it stays fresh until t + 30000.
     */
    private record Cached<T>(long expiresAt, T value) {
        boolean fresh() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private final VotingSitePlugin plugin;
    private final ExplorerConfig config;
    private final HttpClient http;
    private final Duration timeout;

    /**
     * Pages are keyed by the filter's cacheKey and the other three caches by the lower-cased
     * username, so "Steve" and "steve" share one entry.
     */
    private final ConcurrentHashMap<String, Cached<Page>> pageCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Cached<VoteStatus>> voteCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Cached<List<SavedSearch>>> savedCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Cached<VoteBook>> bookCache = new ConcurrentHashMap<>();

    /** Set once an endpoint answers 404, to stop retrying it until the cache is cleared. */
    private volatile boolean streakEndpointMissing;
    private volatile boolean savedSearchEndpointMissing;
    private volatile boolean voteBookEndpointMissing;

    /**
     * Written from the fetchServer callback; volatile so readers on other threads see the latest
     * id.
     */
    private volatile long ownListingId = -1;

    public ExplorerApi(VotingSitePlugin plugin, ExplorerConfig config) {
        this.plugin = plugin;
        this.config = config;
        // A zero or negative timeout-seconds becomes 1 second, and the same Duration bounds both
        // connecting and each whole request.
        this.timeout = Duration.ofSeconds(Math.max(1, plugin.getConfig().getInt("site.timeout-seconds", 5)));
        this.http = HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    public String siteUrl() {
        return SiteUrl.normalize(plugin.getConfig().getString("site.url", ""));
    }

    private String apiKey() {
        return plugin.getConfig().getString("site.api-key", "");
    }

    /** The configured claim token, trimmed. */
    public String claimToken() {
        return plugin.getConfig().getString("site.claim-token", "").trim();
    }

    /** Browsing needs nothing but a configured site URL. */
    public boolean canBrowse() {
        return !siteUrl().isBlank();
    }

    /** Authenticated calls need the key as well. */
    public boolean canAuthenticate() {
        String key = apiKey();
        // A blank key, or one beginning with PASTE-, counts as unset.
        return canBrowse() && !key.isBlank() && !key.startsWith("PASTE-");
    }

    /** A reload changes the site URL and key; nothing already fetched is trustworthy after that. */
    public void clearCache() {
        // Resetting the flags as well lets endpoints that once answered 404 be tried again.
        pageCache.clear();
        voteCache.clear();
        savedCache.clear();
        bookCache.clear();
        streakEndpointMissing = false;
        savedSearchEndpointMissing = false;
        voteBookEndpointMissing = false;
    }

    /** Our own listing's id, -1 until known. */
    public long ownListingId() {
        return ownListingId;
    }

    public void refreshOwnListing() {
        if (!canAuthenticate()) return;
        plugin.api().fetchServer((server, error) -> {
            // On an error the previous id is kept; a response without an id sets it back to -1.
            if (error == null) ownListingId = Json.number(server, "id", -1);
        });
    }

    /** One browse page. Served from cache within the configured window unless {@code force} is set. */
    public void browse(FilterState filter, boolean force, VoteApiClient.Callback<Page> callback) {
        if (!canBrowse()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        // The key is taken before the request, so the result is stored under the filter as it was
        // when browse was called.
        String key = filter.cacheKey();
        // force only skips the cache read; the fresh result still replaces the cached page.
        if (!force) {
            Cached<Page> hit = pageCache.get(key);
            if (hit != null && hit.fresh()) {
                reply(callback, hit.value(), null);
                return;
            }
        }
        get(siteUrl() + "/api/servers" + filter.toQuery(), callback, body -> {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            List<ServerEntry> servers = new ArrayList<>();
            for (Object item : Json.array(root, "servers")) servers.add(ServerEntry.from(Json.asObject(item)));
            // Missing fields fall back to the parsed entry count, the requested page and 1; pages
            // is clamped, so a reported 0 becomes 1.
            Page page = new Page(List.copyOf(servers), (int) Json.number(root, "total", servers.size()),
                    (int) Json.number(root, "page", filter.page()),
                    Math.max(1, (int) Json.number(root, "pages", 1)));
            // The page is cached inside the parser, so it is in the cache before the callback is
            // scheduled.
            pageCache.put(key, new Cached<>(System.currentTimeMillis() + config.cacheSeconds() * 1000L, page));
            return page;
        });
    }

    /**
     * Vote status for one username. Tries {@code /api/v1/player/streak} first and falls back to
     * {@code /api/v1/votes/check}, which returns the month count and the last-vote timestamp but
     * no streak.
     */
    public void voteStatus(String username, VoteApiClient.Callback<VoteStatus> callback) {
        if (!canAuthenticate()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        // The cache is checked before the streak-missing flag, so a fresh entry from either
        // endpoint is served without a request.
        Cached<VoteStatus> hit = voteCache.get(username.toLowerCase(Locale.ROOT));
        if (hit != null && hit.fresh()) {
            reply(callback, hit.value(), null);
            return;
        }
        if (streakEndpointMissing) {
            voteCheckFallback(username, callback);
            return;
        }
        get(authUrl("/api/v1/player/streak", "username=" + enc(username)), (status, error) -> {
            if (error != null) {
                // Only a 404 marks the streak endpoint as gone. Any other error, timeouts
                // included, still falls back for this call, but the streak endpoint is tried again
                // next time.
                if (error.startsWith("HTTP 404")) streakEndpointMissing = true;
                voteCheckFallback(username, callback);
                return;
            }
            cache(username, status);
            if (callback != null) callback.done(status, null);
        }, body -> {
            Map<String, Object> o = Json.asObject(Json.parse(body));
            // Defaults are streak -1 (unknown), counts 0, can_vote_now true, next_vote_at 0 and an
            // empty vote URL.
            return new VoteStatus(Json.string(o, "username", username), (int) Json.number(o, "streak", -1),
                    (int) Json.number(o, "votes_month", 0), (int) Json.number(o, "votes_total", 0),
                    Json.bool(o, "can_vote_now", true), Json.number(o, "next_vote_at", 0),
                    Json.string(o, "vote_url", ""));
        });
    }

    /** {@code /api/v1/votes/check} - no streak, so {@code streak} is reported as -1 (unknown). */
    private void voteCheckFallback(String username, VoteApiClient.Callback<VoteStatus> callback) {
        get(authUrl("/api/v1/votes/check", "username=" + enc(username)), (status, error) -> {
            if (error == null) cache(username, status);
            if (callback != null) callback.done(status, error);
        }, body -> {
            Map<String, Object> o = Json.asObject(Json.parse(body));
            boolean voted = Json.bool(o, "voted_recently", false);
            long last = Json.number(o, "last_vote", 0);
            return new VoteStatus(Json.string(o, "username", username), -1, (int) Json.number(o, "month", 0),
                    (int) Json.number(o, "total", 0), !voted, voted && last > 0 ? last + 86400 : 0, "");
        });
    }

    private void cache(String username, VoteStatus status) {
        // Null results are not cached, so the next call asks the site again.
        if (status != null) {
            voteCache.put(username.toLowerCase(Locale.ROOT),
                    new Cached<>(System.currentTimeMillis() + config.cacheSeconds() * 1000L, status));
        }
    }

    /** Saved searches for the browser's "load my searches" button. */
    public void savedSearches(String username, VoteApiClient.Callback<List<SavedSearch>> callback) {
        if (!canAuthenticate()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        // After a 404 the call fails at once with the same "HTTP 404" error, without consulting
        // the cache.
        if (savedSearchEndpointMissing) {
            reply(callback, null, "HTTP 404");
            return;
        }
        String key = username.toLowerCase(Locale.ROOT);
        Cached<List<SavedSearch>> hit = savedCache.get(key);
        if (hit != null && hit.fresh()) {
            reply(callback, hit.value(), null);
            return;
        }
        get(authUrl("/api/v1/player/searches", "username=" + enc(username)), (list, error) -> {
            // Errors other than 404 leave the flag untouched, so the next call retries the
            // endpoint.
            if (error != null && error.startsWith("HTTP 404")) savedSearchEndpointMissing = true;
            if (error == null && list != null) {
                savedCache.put(key, new Cached<>(System.currentTimeMillis() + config.cacheSeconds() * 1000L, list));
            }
            if (callback != null) callback.done(list, error);
        }, body -> {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            List<SavedSearch> out = new ArrayList<>();
            for (Object item : Json.array(root, "searches")) {
                Map<String, Object> o = Json.asObject(item);
                String name = Json.string(o, "name", "");
                String query = Json.string(o, "query", "");
                // Entries without a query are dropped and a blank name becomes "Saved search", so
                // an item with id 5 and query pvp yields SavedSearch(5, "Saved search", "pvp").
                if (!query.isEmpty()) out.add(new SavedSearch(Json.number(o, "id", 0), name.isEmpty() ? "Saved search" : name, query));
            }
            return List.copyOf(out);
        });
    }

    /** Vote cooldowns for one voter. */
    public void voteCooldowns(String username, VoteApiClient.Callback<VoteBook> callback) {
        if (!canAuthenticate()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        if (voteBookEndpointMissing) {
            reply(callback, null, "HTTP 404");
            return;
        }
        String key = username.toLowerCase(Locale.ROOT);
        Cached<VoteBook> hit = bookCache.get(key);
        if (hit != null && hit.fresh()) {
            reply(callback, hit.value(), null);
            return;
        }
        get(authUrl("/api/v1/player/votes", "username=" + enc(username)), (book, error) -> {
            if (error != null && error.startsWith("HTTP 404")) voteBookEndpointMissing = true;
            if (error == null && book != null) {
                bookCache.put(key, new Cached<>(System.currentTimeMillis() + config.cacheSeconds() * 1000L, book));
            }
            if (callback != null) callback.done(book, error);
        }, body -> {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            Map<Long, Long> cooldowns = new HashMap<>();
            for (Object item : Json.array(root, "servers")) {
                Map<String, Object> o = Json.asObject(item);
                long left = Json.number(o, "cooldown_left", 0);
                // Only positive cooldowns are kept, so ready() is true for every server that isn't
                // listed; if an id repeats, the later entry wins.
                if (left > 0) cooldowns.put(Json.number(o, "id", 0), left);
            }
            // Map.copyOf makes the map unmodifiable, so a cached VoteBook handed to several
            // callers cannot be altered through any of them.
            return new VoteBook(Map.copyOf(cooldowns), (int) Json.number(root, "cooldown_hours", 24));
        });
    }

    /** The response of {@code POST /api/v1/telemetry}. */
    public record TelemetryResult(boolean ok, boolean claimAcked) {
    }

    /**
     * Sends one telemetry snapshot. {@code members} are extra JSON members appended after the key.
     */
    public void postTelemetry(String members, VoteApiClient.Callback<TelemetryResult> callback) {
        if (!canAuthenticate()) {
            reply(callback, null, "api-not-configured");
            return;
        }
        // members must already be serialized JSON members: with members "tps":20 the body becomes
        // {"key":"...","tps":20}, and null or blank members leave only the key.
        String body = "{\"key\":" + Json.quote(apiKey())
                + (members != null && !members.isBlank() ? "," + members : "") + "}";
        // Unlike the GET calls, this URL has no key query parameter; the key travels in the body
        // and in the X-Api-Key header that send adds.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(siteUrl() + "/api/v1/telemetry"))
                .timeout(timeout).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        send(builder, callback, response -> {
            Map<String, Object> o = Json.asObject(Json.parse(response));
            // A body without ok counts as success, and claim_acked defaults to false.
            return new TelemetryResult(Json.bool(o, "ok", true), Json.bool(o, "claim_acked", false));
        });
    }

    private String authUrl(String path, String query) {
        // The key always comes first, then the extra query after &; for example
        // /api/v1/votes/check with username=Steve gives
        // .../api/v1/votes/check?key=K&username=Steve.
        return siteUrl() + path + "?key=" + enc(apiKey()) + (query == null || query.isEmpty() ? "" : "&" + query);
    }

    private <T> void get(String url, VoteApiClient.Callback<T> callback, Parser<T> parser) {
        send(HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET(), callback, parser);
    }

    private <T> void send(HttpRequest.Builder builder, VoteApiClient.Callback<T> callback, Parser<T> parser) {
        // Every request, browse included, gets the Accept, User-Agent and X-Api-Key headers, with
        // the version taken from the plugin description.
        HttpRequest request = builder.header("Accept", "application/json")
                .header("User-Agent", "VotingSite-Explorer/" + plugin.getDescription().getVersion())
                .header("X-Api-Key", apiKey()).build();
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        // Transport failures become "SimpleClassName: message", so a timeout
                        // yields a string starting with HttpTimeoutException.
                        reply(callback, null, throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                        return;
                    }
                    // Any status outside 200-299 fails as "HTTP <code>"; callers test for the
                    // "HTTP 404" prefix to set their endpoint-missing flags.
                    if (response.statusCode() / 100 != 2) {
                        reply(callback, null, "HTTP " + response.statusCode());
                        return;
                    }
                    if (plugin.debug()) {
                        // Path only: the query string carries the API key.
                        plugin.getLogger().info("Explorer API " + request.uri().getPath() + " -> " + truncate(response.body()));
                    }
                    try {
                        // Parsing runs in the HTTP completion stage, and any exception the parser
                        // throws becomes a "bad response: ..." error instead of escaping.
                        reply(callback, parser.parse(response.body()), null);
                    } catch (Exception ex) {
                        reply(callback, null, "bad response: " + ex.getMessage());
                    }
                });
    }

    private <T> void reply(VoteApiClient.Callback<T> callback, T value, String error) {
        // Results that arrive with no callback, or after the plugin is disabled, are dropped
        // without scheduling anything.
        if (callback == null || !plugin.isEnabled()) return;
        // Callbacks run on the server's scheduler, not on the HTTP thread.
        Tasks.global(plugin, () -> callback.done(value, error));
    }

    private static String enc(String value) {
        // null encodes as an empty string; UTF-8 form encoding turns spaces into +.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String truncate(String body) {
        // Bodies over 300 characters are cut to their first 300 plus an ellipsis for the debug
        // log.
        return body.length() > 300 ? body.substring(0, 300) + "…" : body;
    }

    @FunctionalInterface
    private interface Parser<T> {
        /**
         * Allowed to throw so parsers need no try blocks; send turns the exception into an error
         * reply.
         */
        T parse(String body) throws Exception;
    }
}
