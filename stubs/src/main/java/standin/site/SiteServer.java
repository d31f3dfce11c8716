// Stand-in for the voting site's HTTP API (what VoteApiClient and ExplorerApi call), answered from a local JSON state.
package standin.site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * State file: {@code {own:{id,key}, cooldown_hours, claim_code, listings:[...], votes:[{id,listing,username,time|ago,claimed}],
 * referrals:{name:{source,ip,time|ago,claimed}}, searches:{name:[{id,name,query}]}}}. Times are epoch seconds; {@code ago}
 * is seconds before start. Days and months are UTC. State lives in memory only.
 */
public final class SiteServer {

    private static final int PAGE_SIZE = 27;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final class Vote {
        final long id;
        final long listing;
        final String username;
        final long time;
        boolean claimed;

        Vote(long id, long listing, String username, long time, boolean claimed) {
            this.id = id;
            this.listing = listing;
            this.username = username;
            this.time = time;
            this.claimed = claimed;
        }
    }

    private static final class Referral {
        String source;
        String ip;
        long time;
        boolean claimed;
    }

    private record Reply(int status, JsonElement body) {}

    private final HttpServer http;
    private final Consumer<String> log;
    private final long ownId;
    private final String key;
    private final long cooldown;
    private final List<JsonObject> listings = new ArrayList<>();
    private final List<Vote> votes = new ArrayList<>();
    private final Map<String, Referral> referrals = new HashMap<>();
    private final Map<String, JsonArray> searches = new HashMap<>();
    private String claimCode;
    private long nextVoteId = 1;

    private SiteServer(int port, Path stateFile, Consumer<String> log) throws IOException {
        this.log = log;
        JsonObject state = JsonParser.parseString(Files.readString(stateFile)).getAsJsonObject();
        long now = now();
        JsonObject own = state.getAsJsonObject("own");
        ownId = own.get("id").getAsLong();
        key = own.get("key").getAsString();
        cooldown = (state.has("cooldown_hours") ? state.get("cooldown_hours").getAsLong() : 24) * 3600;
        claimCode = str(state, "claim_code");
        if (claimCode.isEmpty()) claimCode = null;
        for (JsonElement e : array(state, "listings")) listings.add(e.getAsJsonObject());
        for (JsonElement e : array(state, "votes")) {
            JsonObject v = e.getAsJsonObject();
            long id = v.has("id") ? v.get("id").getAsLong() : nextVoteId;
            long listing = v.has("listing") ? v.get("listing").getAsLong() : ownId;
            votes.add(new Vote(id, listing, str(v, "username"), time(v, now), v.has("claimed") && v.get("claimed").getAsBoolean()));
            nextVoteId = Math.max(nextVoteId, id + 1);
        }
        if (state.has("referrals")) {
            for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("referrals").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Referral r = new Referral();
                r.source = str(o, "source");
                r.ip = str(o, "ip");
                r.time = time(o, now);
                r.claimed = o.has("claimed") && o.get("claimed").getAsBoolean();
                referrals.put(lower(e.getKey()), r);
            }
        }
        if (state.has("searches")) {
            for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("searches").entrySet()) {
                searches.put(lower(e.getKey()), e.getValue().getAsJsonArray());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts serving on 127.0.0.1 ({@code port} 0 picks a free one); each request is logged as one line. */
    public static SiteServer start(int port, Path stateFile, Consumer<String> log) {
        try {
            return new SiteServer(port, stateFile, log);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = 0;
        Path state = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--state")) state = Path.of(args[i + 1]);
        }
        if (state == null) {
            System.err.println("usage: SiteServer --state FILE [--port N]");
            System.exit(2);
        }
        SiteServer site = start(port, state, line -> {
            System.out.println(line);
            System.out.flush();
        });
        System.out.println("site stand-in on http://127.0.0.1:" + site.port() + " (own listing " + site.ownId + ")");
        System.out.flush();
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(method, path, form(rawQuery), parseBody(body), ex.getRequestHeaders().getFirst("X-Api-Key"));
            }
        } catch (RuntimeException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        log.accept(method + " " + hideKey(path + (rawQuery == null ? "" : "?" + rawQuery))
                + (body.isEmpty() ? "" : " " + hideKey(body)) + " -> " + reply.status());
        byte[] out = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, JsonObject b, String header) {
        String call = method + " " + path;
        if (call.equals("GET /api/servers")) return ok(servers(q));
        if (call.equals("POST /vote")) return vote(q, b);
        if (!path.startsWith("/api/v1/")) return error(404, "not found");
        if (!authorized(q, b, header)) return error(401, "invalid api key");
        String user = q.getOrDefault("username", str(b, "username"));
        long now = now();
        switch (call) {
            case "GET /api/v1/server": {
                JsonObject own = view(listing(ownId));
                own.addProperty("rank", rank());
                return ok(own);
            }
            case "GET /api/v1/votes/unclaimed": {
                JsonArray out = new JsonArray();
                int limit = intParam(q, "limit", 100);
                for (Vote v : votes) {
                    if (out.size() >= limit) break;
                    if (v.listing == ownId && !v.claimed) out.add(obj("id", v.id, "username", v.username, "timestamp", v.time));
                }
                return ok(out);
            }
            case "POST /api/v1/votes/claim": {
                Set<Long> ids = new HashSet<>();
                for (JsonElement e : array(b, "ids")) ids.add(e.getAsLong());
                int claimed = 0;
                for (Vote v : votes) {
                    if (v.listing == ownId && !v.claimed && ids.contains(v.id)) {
                        v.claimed = true;
                        claimed++;
                    }
                }
                return ok(obj("claimed", claimed));
            }
            case "GET /api/v1/top": {
                Map<String, Integer> tally = new LinkedHashMap<>();
                Map<String, String> names = new HashMap<>();
                for (Vote v : votes) {
                    if (v.listing != ownId || v.time < monthStart()) continue;
                    tally.merge(lower(v.username), 1, Integer::sum);
                    names.putIfAbsent(lower(v.username), v.username);
                }
                List<String> order = new ArrayList<>(tally.keySet());
                order.sort(Comparator.comparing((String n) -> -tally.get(n)).thenComparing(n -> n));
                JsonArray out = new JsonArray();
                for (String n : order.subList(0, Math.min(order.size(), intParam(q, "limit", 10)))) {
                    out.add(obj("username", names.get(n), "votes", tally.get(n)));
                }
                return ok(out);
            }
            case "GET /api/v1/votes/check": {
                long last = lastVote(user, ownId);
                return ok(obj("username", user, "voted_recently", last > 0 && now - last < cooldown, "last_vote", last,
                        "month", count(user, ownId, true), "total", count(user, ownId, false)));
            }
            case "GET /api/v1/player/streak": {
                long last = lastVote(user, ownId);
                boolean cooling = last > 0 && now - last < cooldown;
                return ok(obj("username", user, "streak", streak(user), "votes_month", count(user, ownId, true),
                        "votes_total", count(user, ownId, false), "can_vote_now", !cooling,
                        "next_vote_at", cooling ? last + cooldown : 0, "vote_url", voteUrl(listing(ownId))));
            }
            case "GET /api/v1/player/votes": {
                JsonArray out = new JsonArray();
                for (JsonObject l : listings) {
                    long last = lastVote(user, id(l));
                    if (last > 0 && now - last < cooldown) out.add(obj("id", id(l), "cooldown_left", last + cooldown - now));
                }
                return ok(obj("cooldown_hours", cooldown / 3600, "servers", out));
            }
            case "GET /api/v1/player/searches":
                return ok(obj("searches", searches.getOrDefault(lower(user), new JsonArray())));
            case "GET /api/v1/referral/check":
                return ok(referral(user, q.get("ip"), false));
            case "POST /api/v1/referral/claim":
                return ok(referral(user, str(b, "ip"), true));
            case "POST /api/v1/claim/command": {
                boolean op = b.has("op") && b.get("op").getAsBoolean();
                boolean matched = op && claimCode != null && claimCode.equalsIgnoreCase(str(b, "code"));
                if (matched) claimCode = null;
                return ok(obj("ok", true, "matched", matched));
            }
            case "POST /api/v1/telemetry":
                return ok(telemetry(b));
            default:
                return error(404, "not found");
        }
    }

    /** Every key presented (query, body, header) must be ours, and at least one must be there. */
    private boolean authorized(Map<String, String> q, JsonObject b, String header) {
        List<String> given = new ArrayList<>();
        if (q.containsKey("key")) given.add(q.get("key"));
        if (b.has("key")) given.add(str(b, "key"));
        if (header != null) given.add(header);
        return !given.isEmpty() && given.stream().allMatch(key::equals);
    }

    // --- the site's own vote action and the browse feed ---

    private Reply vote(Map<String, String> q, JsonObject b) {
        String user = q.getOrDefault("username", str(b, "username")).trim();
        if (user.isEmpty()) return error(400, "username is required");
        String server = q.getOrDefault("server", str(b, "server"));
        long listing = server.isEmpty() ? ownId : Long.parseLong(server);
        if (listing(listing) == null) return error(404, "no such listing");
        long now = now();
        long last = lastVote(user, listing);
        if (last > 0 && now - last < cooldown) {
            JsonObject refused = obj("ok", false, "error", "cooldown", "next_vote_at", last + cooldown);
            return new Reply(429, refused);
        }
        Vote v = new Vote(nextVoteId++, listing, user, now, false);
        votes.add(v);
        return ok(obj("ok", true, "id", v.id, "server", listing, "username", user, "timestamp", now));
    }

    private JsonObject servers(Map<String, String> q) {
        String[] words = lower(q.getOrDefault("q", "")).trim().split("\\s+");
        boolean keywords = !words[0].isEmpty();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : listings) {
            if (!keep(l, q)) continue;
            JsonObject v = view(l);
            if (keywords) {
                String text = lower(String.join(" ", str(l, "name"), str(l, "tagline"), str(l, "motd"), str(l, "game"),
                        String.join(" ", strings(l, "tags")), String.join(" ", strings(l, "features"))));
                JsonArray reasons = new JsonArray();
                for (String w : words) if (text.contains(w)) reasons.add("matches \"" + w + "\"");
                if (reasons.isEmpty()) continue;
                v.add("match", obj("percent", reasons.size() * 100 / words.length, "reasons", reasons));
            }
            out.add(v);
        }
        String sort = q.getOrDefault("sort", "votes");
        if (sort.equals("random")) Collections.shuffle(out);
        else out.sort(order(sort).thenComparingLong(SiteServer::id));
        int pages = Math.max(1, (out.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(pages, Math.max(1, intParam(q, "page", 1)));
        JsonArray shown = new JsonArray();
        out.subList((page - 1) * PAGE_SIZE, Math.min(out.size(), page * PAGE_SIZE)).forEach(shown::add);
        return obj("servers", shown, "total", out.size(), "page", page, "pages", pages);
    }

    private boolean keep(JsonObject l, Map<String, String> q) {
        String platform = lower(str(l, "platform", "java"));
        int players = (int) num(l, "players");
        return test(q, "game", v -> v.equals(lower(str(l, "game", "minecraft"))))
                && test(q, "tag", v -> strings(l, "tags").stream().anyMatch(t -> lower(t).equals(v)))
                && test(q, "version", v -> List.of(lower(str(l, "version")).split("[\\s,/-]+")).stream()
                        .anyMatch(t -> t.equals(v) || t.startsWith(v + ".")))
                && test(q, "size", v -> switch (v) {
                    case "tiny" -> players < 25;
                    case "small" -> players >= 25 && players < 100;
                    case "medium" -> players >= 100 && players < 500;
                    case "large" -> players >= 500 && players < 2000;
                    case "huge" -> players >= 2000;
                    default -> true;
                })
                && test(q, "country", v -> v.equals(lower(str(l, "country"))))
                && test(q, "p2w", v -> v.equals(lower(str(l, "p2w"))))
                // A cross-play listing is found under either edition.
                && test(q, "platform", v -> v.equals(platform)
                        || (platform.equals("both") && (v.equals("java") || v.equals("bedrock"))))
                && test(q, "features", v -> strings(l, "features").stream().anyMatch(t -> lower(t).equals(v)))
                && test(q, "onlineOnly", v -> !truthy(v) || bool(l, "online"))
                && test(q, "transfer", v -> !truthy(v) || transferable(l, platform));
    }

    private static boolean transferable(JsonObject l, String platform) {
        JsonObject t = l.has("transfer") ? l.getAsJsonObject("transfer") : new JsonObject();
        boolean java = platform.equals("java") || platform.equals("both");
        return java && str(l, "realm_code").isEmpty() && bool(t, "enabled") && bool(t, "accepts_transfers");
    }

    private Comparator<JsonObject> order(String sort) {
        return switch (sort) {
            case "voted" -> Comparator.comparingLong(l -> -lastVote(null, id(l)));
            case "active" -> Comparator.comparingDouble((JsonObject l) -> -num(l, "players")).thenComparingDouble(l -> -num(l, "votes_month"));
            case "players" -> Comparator.comparingDouble(l -> -num(l, "players"));
            case "rating" -> Comparator.comparingDouble(l -> -num(l, "rating"));
            case "bumped" -> Comparator.comparingDouble(l -> -num(l, "bumped"));
            case "new" -> Comparator.comparingDouble(l -> -num(l, "created"));
            case "updated" -> Comparator.comparingDouble(l -> -num(l, "updated"));
            case "name" -> Comparator.comparing(l -> lower(str(l, "name")));
            case "name_desc" -> Comparator.comparing((JsonObject l) -> lower(str(l, "name"))).reversed();
            default -> Comparator.comparingDouble(l -> -num(l, "votes_month"));
        };
    }

    // --- derived from the state ---

    private JsonObject view(JsonObject l) {
        JsonObject v = l.deepCopy();
        v.addProperty("votes_month", count(null, id(l), true));
        v.addProperty("votes_total", count(null, id(l), false));
        v.addProperty("vote_url", voteUrl(l));
        return v;
    }

    /** A listing without its own vote_url gets the stand-in's vote action. */
    private String voteUrl(JsonObject l) {
        String url = str(l, "vote_url");
        return url.isEmpty() ? "http://127.0.0.1:" + port() + "/vote?server=" + id(l) : url;
    }

    private int rank() {
        int own = count(null, ownId, true);
        int rank = 1;
        for (JsonObject l : listings) {
            int n = count(null, id(l), true);
            if (n > own || (n == own && id(l) < ownId)) rank++;
        }
        return rank;
    }

    private JsonObject listing(long id) {
        for (JsonObject l : listings) if (id(l) == id) return l;
        return null;
    }

    /** Votes for a listing, by one name (null: anyone), this month or ever. */
    private int count(String user, long listing, boolean month) {
        long from = month ? monthStart() : Long.MIN_VALUE;
        int n = 0;
        for (Vote v : votes) if (v.listing == listing && v.time >= from && (user == null || v.username.equalsIgnoreCase(user))) n++;
        return n;
    }

    /** The latest vote time for a listing, by one name (null: anyone); 0 when none. */
    private long lastVote(String user, long listing) {
        long last = 0;
        for (Vote v : votes) {
            if (v.listing == listing && (user == null || v.username.equalsIgnoreCase(user))) last = Math.max(last, v.time);
        }
        return last;
    }

    /** Consecutive UTC days with a vote on any listing, ending today or yesterday. */
    private int streak(String user) {
        Set<LocalDate> days = new HashSet<>();
        for (Vote v : votes) {
            if (v.username.equalsIgnoreCase(user)) days.add(Instant.ofEpochSecond(v.time).atZone(ZoneOffset.UTC).toLocalDate());
        }
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        if (!days.contains(day)) day = day.minusDays(1);
        int streak = 0;
        while (days.contains(day)) {
            streak++;
            day = day.minusDays(1);
        }
        return streak;
    }

    private JsonObject referral(String user, String ip, boolean claim) {
        String verdict = claim ? "granted" : "eligible";
        Referral r = referrals.get(lower(user));
        if (r == null) return obj("username", user, verdict, false, "reason", "no-referral", "corroborated", false, "match", "none");
        String match = match(r.ip, ip == null ? "" : ip);
        JsonObject out = obj("username", user, verdict, !r.claimed, "reason", r.claimed ? "already-claimed" : "ok",
                "source", r.source, "seen_ago", now() - r.time, "corroborated", !match.equals("none"), "match", match);
        if (claim) r.claimed = true;
        return out;
    }

    /** "exact" for the same address, "subnet" for the same IPv4 /24, else "none". */
    private static String match(String seen, String now) {
        if (seen.isEmpty() || now.isEmpty()) return "none";
        if (seen.equals(now)) return "exact";
        int a = seen.lastIndexOf('.');
        int b = now.lastIndexOf('.');
        return a > 0 && b > 0 && seen.substring(0, a).equals(now.substring(0, b)) ? "subnet" : "none";
    }

    /** Acknowledges a pending claim code and keeps the own listing's player count and transfer flags current. */
    private JsonObject telemetry(JsonObject b) {
        boolean acked = claimCode != null && claimCode.equalsIgnoreCase(str(b, "claim_token"));
        if (acked) claimCode = null;
        JsonObject own = listing(ownId);
        if (b.has("players") && b.get("players").isJsonObject()) {
            JsonObject p = b.getAsJsonObject("players");
            own.addProperty("online", true);
            own.addProperty("players", (long) num(p, "online"));
            own.addProperty("max_players", (long) num(p, "max"));
        }
        if (b.has("transfer_supported") || b.has("accepts_transfers")) {
            JsonObject t = own.has("transfer") ? own.getAsJsonObject("transfer") : new JsonObject();
            if (b.has("transfer_supported")) t.addProperty("enabled", bool(b, "transfer_supported"));
            if (b.has("accepts_transfers")) t.addProperty("accepts_transfers", bool(b, "accepts_transfers"));
            own.add("transfer", t);
        }
        return obj("ok", true, "claim_acked", acked);
    }

    // --- small helpers ---

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static long monthStart() {
        return LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    private static long time(JsonObject o, long now) {
        if (o.has("time")) return o.get("time").getAsLong();
        return o.has("ago") ? now - o.get("ago").getAsLong() : now;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, obj("error", message));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static boolean test(Map<String, String> q, String key, Predicate<String> p) {
        String v = q.get(key);
        return v == null || v.isBlank() || p.test(lower(v.trim()));
    }

    private static boolean truthy(String v) {
        return v.equals("1") || v.equals("true");
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long id(JsonObject l) {
        return l.get("id").getAsLong();
    }

    private static String str(JsonObject o, String key) {
        return str(o, key, "");
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(o, key)) out.add(e.getAsString());
        return out;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A JSON object body, or a form body read into one (the vote action accepts either). */
    private static JsonObject parseBody(String body) {
        if (body.isBlank()) return new JsonObject();
        if (body.trim().startsWith("{")) return JsonParser.parseString(body).getAsJsonObject();
        JsonObject o = new JsonObject();
        form(body.trim()).forEach(o::addProperty);
        return o;
    }

    private static String hideKey(String s) {
        return s.replaceAll("(?<=[?&])key=[^&\\s]*", "key=***").replaceAll("(\"key\"\\s*:\\s*)\"[^\"]*\"", "$1\"***\"");
    }
}
