/*
 * Drives the plug-in end to end on a fresh server and data folder per test, each started through
 * Harness. Votes come in through testvote, through the site's /vote endpoint followed by a poll,
 * as NuVotifier events, over raw sockets to the built-in listener, or on a player join. Each test
 * checks what its vote flow leaves behind: console commands, player and broadcast lines, requests
 * the plug-in sends to the site and the contents of votes.yml. Helpers read votes.yml, take one
 * regex group out of a text, send HTTP to the site and wait for repeated requests.
 */
package com.seltelix.votingsite;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10-12 and 15-21 of JOBS.md, each started as a user or the server starts it. */
class VoteJobsTest {

    /**
     * One listed site whose service ExampleList.com has its own reward command, an emerald. It
     * shows that a site's commands take the place of the default diamond.
     */
    private static final String SITES = "vote-sites:\n  ExampleList:\n    service: \"ExampleList.com\"\n"
            + "    commands:\n      - \"give %player% emerald 1\"";

    @Test
    void job10TestVoteTakesTheRewardPath(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, Harness.config(SITES))) {
            h.run("join Steve").run("/votingsite testvote Steve");
            h.await("\\[console\\] .*Test vote sent for Steve\\.");
            // Without a site argument, testvote credits SelteLix and pays the default command.
            h.await("\\[command\\] CONSOLE: /give Steve diamond 1$");
            h.await("\\[Steve\\] .*Thanks for voting on SelteLix! You have 1 votes\\.");
            // Naming the site key makes the vote arrive under that site's service name.
            h.run("/votingsite testvote Steve ExampleList");
            h.await("\\[command\\] CONSOLE: /give Steve emerald 1$");
            h.await("\\[Steve\\] .*Thanks for voting on ExampleList\\.com! You have 2 votes\\.");
            assertFalse(h.printed("give Steve diamond"), "a site's own commands replace the default ones");
        }
    }

    @Test
    void job11ReferralIsClaimedAtTheSite(@TempDir Path dir) throws Exception {
        // Only the referral reward is switched on, and nobody joins, so the reward is granted to
        // the name from the console.
        try (Harness h = new Harness(dir, Harness.config("referral-reward:\n  enabled: true"))) {
            h.run("/votingsite referral Newbie");
            h.await("\\[command\\] CONSOLE: /give Newbie bread 16$");
            h.await("\\[console\\] Granted the welcome reward to Newbie\\.");
            h.awaitRequest("POST /api/v1/referral/claim \\{.*\"username\":\"Newbie\".* -> 200");
            // A second referral for the same name is refused with the site's reason, and no give
            // may follow it.
            h.run("/votingsite referral Newbie");
            h.await("\\[console\\] No claimable referral for Newbie \\(already-claimed\\)");
            assertFalse(h.printed("CONSOLE: /give"));
        }
    }

    @Test
    void job12PollRewardsNewVotesOnceAndClaimsAll(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            h.run("join Steve").run("join Herobrine");
            // Posts a vote for Steve to the site and keeps the id it returns, because the claim
            // below must list it.
            String steve = find("\"id\":(\\d+)", http(h, "/vote", "{\"username\":\"Steve\"}"));
            h.run("/votingsite poll");
            h.await("\\[command\\] CONSOLE: /give Steve diamond 1$");
            h.await("\\[Steve\\] .*Thanks for voting on SelteLix!");
            // Alex's unclaimed vote (id 5) is not rewarded (never joined) but claimed all the same.
            h.awaitRequest("POST /api/v1/votes/claim \\{.*\"ids\":\\[5," + steve + "\\]");
            // Herobrine's vote takes the id after Steve's, which is why the second claim expects
            // steve + 1. For example, if Steve got 6, the claim sent is [7].
            http(h, "/vote", "{\"username\":\"Herobrine\"}");
            h.run("/votingsite poll");
            // A vote handed out again would come first, as the site lists votes oldest first.
            h.await("\\[command\\] CONSOLE: /give Herobrine diamond 1$");
            // Neither Steve's vote nor Alex's may be rewarded again by the second poll.
            assertFalse(h.printed("give Steve"), "a vote is rewarded once");
            assertFalse(h.printed("give Alex"));
            h.awaitRequest("POST /api/v1/votes/claim \\{.*\"ids\":\\[" + (Long.parseLong(steve) + 1) + "\\]");
            // Once every vote is claimed, the site's unclaimed list comes back as an empty JSON
            // array.
            assertEquals("[]", http(h, "/api/v1/votes/unclaimed?key=" + Harness.KEY, null));
        }
    }

    @Test
    void job12PollRewardsNoNameThatNoPlayerCanHave(@TempDir Path dir) throws Exception {
        // Unknown names are not skipped and the offline queue is off, so both votes reach the
        // reward step; only the name with a space must be held back.
        try (Harness h = new Harness(dir, Harness.config("offline-queue:\n  ignore-unknown-players: false\n  enabled: false"))) {
            http(h, "/vote", "{\"username\":\"Big Steve\"}");
            http(h, "/vote", "{\"username\":\"Herobrine\"}");
            h.run("/votingsite poll");
            h.await("\\[command\\] CONSOLE: /give Herobrine diamond 1$");
            assertFalse(h.printed("Big Steve"), "a name with a space went into the reward commands");
        }
    }

    @Test
    void job15VoteRewardsQueueMilestoneAndParty(@TempDir Path dir) throws Exception {
        // Sets a milestone at 2 votes and a party with threshold 2, announced after every vote.
        // Steve quits before voting, so his rewards are queued.
        String config = Harness.config("milestones:\n  at:\n    2:\n      - \"give %player% gold_ingot 2\"",
                "vote-party:\n  enabled: true\n  threshold: 2\n  announce-every: 1");
        try (Harness h = new Harness(dir, config)) {
            h.run("join Steve").run("quit Steve").run("/votingsite testvote Steve");
            // The broadcast goes out at once, even though the reward waits for Steve to join.
            h.await("\\[broadcast\\] \\[Vote\\] Steve voted on SelteLix \\(1 votes\\)\\. /seltelix vote");
            h.await("\\[broadcast\\] .*Vote party: 1/2 - 1 votes to go!");
            assertFalse(h.printed("CONSOLE: /give"), "an offline player's reward waits for the join");
            // The queue is keyed by the lower-cased name, and each entry holds the site, a bar and
            // a number.
            assertTrue(votes(h).matches("(?s).*queue:\\s+steve:\\s+- SelteLix\\|\\d+.*"), votes(h));
            h.run("/votingsite testvote Steve");
            h.await("\\[command\\] CONSOLE: /give Steve gold_ingot 2$");
            // The second vote reaches the milestone and the party threshold together; the party
            // command targets @a.
            h.await("\\[broadcast\\] .*Vote party! 2 votes reached");
            h.await("\\[command\\] CONSOLE: /give @a diamond 1$");
            // Splitting yields one more piece than there are entries, so subtracting one counts
            // them: both votes still wait in the queue.
            assertEquals(2, votes(h).split("SelteLix\\|").length - 1, votes(h));
        }
    }

    @Test
    void job16NuVotifierVotesFilteredByVoteSites(@TempDir Path dir) throws Exception {
        // The extra argument also starts NuVotifier, so each vote command line arrives as a
        // NuVotifier vote for the given service and name.
        try (Harness h = new Harness(dir, Harness.config(SITES), "NuVotifier")) {
            h.run("join Steve").run("vote ExampleList.com Steve");
            h.await("\\[command\\] CONSOLE: /give Steve emerald 1$");
            h.await("\\[Steve\\] .*Thanks for voting on ExampleList\\.com! You have 1 votes\\.");
            h.await("\\[broadcast\\] .*Steve voted on ExampleList\\.com");
            // In poll mode a service not under vote-sites is not rewarded here.
            h.run("vote OtherList Steve");
            // The unlisted service's vote must produce neither a reward command nor a broadcast.
            assertFalse(h.printed("/give|\\[broadcast\\]"));
            h.run("/votingsite status");
            // Status counts only the listed service's vote as delivered and names the unlisted one
            // separately.
            h.await("Votes delivered: 1$");
            h.await("Votifier votes from unlisted services: OtherList");
        }
    }

    @Test
    void job17BuiltInListenerTakesV1AndV2Votes(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket is closed at once so the
        // listener can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String config = Harness.config("mode: votifier",
                "votifier-listener:\n  enabled: true\n  host: \"127.0.0.1\"\n  port: " + port);
        try (Harness h = new Harness(dir, config)) {
            Path data = dir.resolve("plugins/VotingSite");
            // The plug-in writes a token into config.yml on start, and it serves as the HMAC key
            // for the signature below.
            String token = find("token: \"(\\w+)\"", Files.readString(data.resolve("config.yml")));
            h.run("join Steve");
            try (Socket s = new Socket("127.0.0.1", port)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
                // The listener's first line ends with a challenge, which the signed payload must
                // echo back.
                String challenge = find("^VOTIFIER 2 (\\w+)$", in.readLine());
                String payload = "{\"serviceName\":\"TopList\",\"username\":\"Steve\",\"address\":\"127.0.0.1\","
                        + "\"timestamp\":1,\"challenge\":\"" + challenge + "\"}";
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(token.getBytes(UTF_8), "HmacSHA256"));
                // The payload travels as a JSON string inside the frame, so its quotes are
                // escaped. The signature is the Base64 HMAC-SHA256 of the payload's unescaped
                // bytes.
                byte[] frame = ("{\"payload\":\"" + payload.replace("\"", "\\\"") + "\",\"signature\":\""
                        + Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(UTF_8))) + "\"}").getBytes(UTF_8);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // A fixed two-byte value comes first, then the frame length as a short, then the
                // JSON bytes.
                out.writeShort(0x733A);
                out.writeShort(frame.length);
                out.write(frame);
                out.flush();
                // A valid signed vote is answered with a single JSON status line.
                assertEquals("{\"status\":\"ok\"}", in.readLine());
            }
            h.await("\\[Steve\\] .*Thanks for voting on TopList! You have 1 votes\\.");
            h.await("\\[command\\] CONSOLE: /give Steve diamond 1$");
            // This path encrypts with the public key the plug-in saved as Base64 X.509 under rsa,
            // using PKCS#1 padding.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(Files.readString(data.resolve("rsa/public.key")).trim()))));
            assertTrue(Files.isRegularFile(data.resolve("rsa/private.key")));
            try (Socket s = new Socket("127.0.0.1", port)) {
                // This vote is one RSA block of newline-separated fields with no framing. The
                // socket stays open until the reward shows.
                s.getOutputStream().write(rsa.doFinal("VOTE\nOldList\nSteve\n127.0.0.1\n1\n".getBytes(UTF_8)));
                h.await("\\[Steve\\] .*Thanks for voting on OldList! You have 2 votes\\.");
            }
        }
    }

    @Test
    void job18JoinDeliversQueuedVotesAndClaimsReferral(@TempDir Path dir) throws Exception {
        // Both delays are 0 seconds, so a join pays the queued vote and claims the referral
        // straight away.
        String config = Harness.config("offline-queue:\n  deliver-delay-seconds: 0",
                "referral-reward:\n  enabled: true\n  delay-seconds: 0");
        try (Harness h = new Harness(dir, config)) {
            h.run("join Steve").run("quit Steve").run("/votingsite testvote Steve");
            h.await("Test vote sent for Steve");
            h.run("join Steve");
            h.await("\\[command\\] CONSOLE: /give Steve diamond 1$");
            h.await("\\[Steve\\] .*You got the rewards for 1 vote\\(s\\) cast while you were away\\.");
            // Delivered votes no longer appear in votes.yml's queue.
            assertFalse(votes(h).contains("SelteLix|"), votes(h));
            // Newbie joins from a given address, which the referral claim below sends as ip.
            h.run("join Newbie 127.0.0.23");
            h.await("\\[command\\] CONSOLE: /give Newbie bread 16$");
            h.await("\\[Newbie\\] .*Welcome! You got the welcome reward for finding us on SelteLix\\.");
            h.awaitRequest("POST /api/v1/referral/claim \\{.*\"username\":\"Newbie\",\"ip\":\"127\\.0\\.0\\.23\"");
            // The console reports that the site matched the referral by the exact address.
            h.await("Granted the welcome reward to Newbie .*address matched \\(exact\\)");
        }
    }

    @Test
    void job19StatsTimerCachesTopAndPaysTheMonth(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, Harness.config("stats-interval-seconds: 1"), "PlaceholderAPI")) {
            // Asks the site for its top voter, so the test knows which name the placeholder and
            // the monthly payout must show. The logged fetches show the key masked as three
            // asterisks, which the pattern below expects.
            String first = find("\"username\":\"(\\w+)\"", http(h, "/api/v1/top?limit=1&key=" + Harness.KEY, null));
            // Once the second fetch is asked for, the first one's answer is in the cache.
            awaitRequests(h, "GET /api/v1/top\\?limit=10&key=\\*\\*\\* -> 200", 2);
            // The placeholder for rank 1 is read from the cached top list.
            h.run("papi Steve %votingsite_top_1_name%");
            h.await("\\[papi\\] " + first + "$");
            // The previous fetch "was" in an earlier month: the next one pays that month's top.
            Object plugin = Bukkit.getPluginManager().getPlugin("VotingSite");
            // The field is not public, so reflection is needed; it holds a year and month such as
            // 2000-01.
            var lastMonth = plugin.getClass().getDeclaredField("lastMonth");
            lastMonth.setAccessible(true);
            lastMonth.set(plugin, "2000-01");
            // The rank 1 reward gives ten diamonds to the top name found above.
            h.await("\\[command\\] CONSOLE: /give " + first + " diamond 10$");
            h.await("\\[broadcast\\] .*#1 voter of 2000-01: " + first + " with \\d+ votes\\.");
            h.await("Paid out monthly top rewards for 2000-01\\.");
        }
    }

    @Test
    void job20PlaceholdersShowCounts(@TempDir Path dir) throws Exception {
        // ExampleList feeds the per-site count, the party needs 5 votes and a milestone comes
        // every 10 votes.
        String config = Harness.config(SITES, "vote-party:\n  enabled: true\n  threshold: 5",
                "milestones:\n  every:\n    enabled: true\n    interval: 10");
        try (Harness h = new Harness(dir, config, "PlaceholderAPI")) {
            // Waits until the plug-in has fetched the server record from the site before any
            // placeholder is read.
            h.awaitRequest("GET /api/v1/server");
            h.run("join Steve").run("/votingsite testvote Steve ExampleList").run("/votingsite testvote Steve");
            h.run("papi Steve %votingsite_votes%|%votingsite_votes_month%|%votingsite_streak%|%votingsite_last_vote%"
                    + "|%votingsite_site_examplelist_votes%|%votingsite_server_votes%|%votingsite_party_needed%"
                    + "|%votingsite_next_milestone%|%votingsite_vote_url%");
            // After two test votes: 2 in total and 2 this month, streak 1, last vote today, 1 on
            // ExampleList and 2 for the server. The party needs 5 - 2 = 3 more, the next milestone
            // is 10 - 2 = 8 votes away, and the link carries server 6.
            h.await("\\[papi\\] 2\\|2\\|1\\|" + LocalDate.now() + "\\|1\\|2\\|3\\|8\\|http://127\\.0\\.0\\.1:"
                    + h.site.port() + "/vote\\?server=6$");
            // Alex never voted, yet the server-wide count for the site still shows the one
            // ExampleList vote.
            h.run("papi Alex %votingsite_votes%|%votingsite_server_site_examplelist_votes%");
            h.await("\\[papi\\] 0\\|1$");
        }
    }

    @Test
    void job21TelemetryReportsWhatExplorerYmlAsks(@TempDir Path dir) throws Exception {
        // explorer.yml is written before the server starts, so the plug-in reads it on load;
        // one-in 1 samples every chat message, names included.
        Path data = Files.createDirectories(dir.resolve("plugins/VotingSite"));
        Files.writeString(data.resolve("explorer.yml"), "report:\n  players: true\n  tps: true\n  chat: true\n"
                + "  chat-sample-one-in: 1\n  chat-include-names: true\n  chat-notice: \"Chat is sampled\"\n");
        // A claim token is inserted under site:, so the telemetry must carry it back.
        try (Harness h = new Harness(dir, Harness.config().replace("site:\n", "site:\n  claim-token: \"SLX-4821\"\n"))) {
            // The chat line holds a web address, which the sampled text must show as [link].
            h.run("join Steve").run("Steve: hello www.example.com/x");
            // The string returned holds the logged telemetry request, and the checks below match
            // its JSON.
            String body = h.awaitRequest("POST /api/v1/telemetry ");
            // One player online out of the server's maximum of 20.
            assertTrue(body.contains("\"players\":{\"online\":1,\"max\":20}"), body);
            assertTrue(body.matches(".*\"tps\":\\{\"1m\":[\\d.]+,\"5m\":[\\d.]+,\"15m\":[\\d.]+}.*"), body);
            assertTrue(body.contains("\"sample_one_in\":1,\"include_names\":true,\"messages\":[{\"t\":"), body);
            assertTrue(body.contains("\"username\":\"Steve\",\"text\":\"hello [link]\"}]}"), body);
            assertTrue(body.contains("\"claim_token\":\"SLX-4821\""), body);
            assertTrue(body.contains("\"plugin_version\":"), body);
            h.await("\\[Steve\\] Chat is sampled");
            h.await("Sent the pending claim code back to the site");
        }
    }

    private static void awaitRequests(Harness h, String regex, long count) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 50 ms for up to 15 seconds, counting matches over all requests logged so far
        // rather than waiting for one new request.
        long end = System.currentTimeMillis() + 15_000;
        while (h.requests.stream().filter(r -> pattern.matcher(r).find()).count() < count) {
            assertTrue(System.currentTimeMillis() < end, "fewer than " + count + " requests " + regex + " in " + h.requests);
            Thread.sleep(50);
        }
    }

    private static String votes(Harness h) throws Exception {
        // Read from disk on each call, so it shows what the plug-in has saved at that moment.
        return Files.readString(h.dir.resolve("plugins/VotingSite/votes.yml"));
    }

    /**
     * Fails the test when the pattern is absent; the pattern needs one group, and that group is
     * returned.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " not in " + text);
        return m.group(1);
    }

    /** A GET, or a JSON POST when {@code body} is set, to the site stand-in. */
    private static String http(Harness h, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + h.site.port() + path));
        // Without a body the request stays a plain GET; a new HttpClient is built for each call.
        if (body != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
