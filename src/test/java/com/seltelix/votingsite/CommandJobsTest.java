package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command jobs (JOBS.md 1-5, 7-9, 13, 14), each started as an owner or a player starts it. */
final class CommandJobsTest {

    private static final String SITES = "vote-sites:\n  ExampleList:\n    service: \"ExampleList.com\"\n"
            + "    url: \"http://127.0.0.1:1/vote?user=%player%\"";

    @TempDir
    Path dir;

    /**
     * Job 1: a short config.yml gets the missing options, explorer.yml is written, stop saves votes.yml,
     * and one that does not read is left alone.
     */
    @Test
    void enableMergesConfigAndStopSavesVotes() throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            h.await("INFO Added \\d+ new config option\\(s\\) to config.yml");
            h.await("VotingSite enabled in 'poll' mode, using the Paper region scheduler\\.");
            Path data = dir.resolve("plugins/VotingSite");
            String config = Files.readString(data.resolve("config.yml"));
            assertTrue(config.contains("poll-interval-seconds: 60") && config.contains(Harness.KEY), config);
            assertTrue(Files.readString(data.resolve("explorer.yml")).contains("warmup-seconds"));
            Files.deleteIfExists(data.resolve("votes.yml"));
            h.run("stop").await("\\[server\\] Stopped");
            assertTrue(Files.exists(data.resolve("votes.yml")), "votes.yml not saved on disable");

            // A votes.yml that does not read (a tab in it) stops the enable instead of being saved over.
            String broken = "meta:\n  total: 12\ncounts:\n\tsteve: {total: 12}\n";
            Files.writeString(data.resolve("votes.yml"), broken);
            h.start();
            h.await("Error occurred while enabling VotingSite");
            h.run("stop").await("\\[server\\] Stopped");
            assertTrue(Files.readString(data.resolve("votes.yml")).equals(broken), "votes.yml was saved over");
        }
    }

    /** Job 2: no or an unknown word gives the header and only the lines the sender may use. */
    @Test
    void helpListsOnlyPermittedLines() throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            h.run("join Steve").run("perm Steve votingsite.votes false");
            h.run("Steve: /seltelix nonsense").await("\\[Steve\\] ----- SelteLix -----");
            h.await("\\[Steve\\] /seltelix vote - vote for us");
            h.await("\\[Steve\\] /seltelix claim <code>");
            assertFalse(h.printed("seltelix top") || h.printed("/votingsite"), "lines Steve may not use");
            h.run("/seltelix").await("\\[console\\] /votingsite - admin");
        }
    }

    /** Job 3: the listing's own vote page from the site, vote-sites and vote-links, prefilled and clickable. */
    @Test
    void voteShowsPrefilledClickableLinks() throws Exception {
        try (Harness h = new Harness(dir, Harness.config(SITES, "vote-links:\n  - \"http://127.0.0.1:2/v\""))) {
            h.run("join Steve");
            // The vote page comes from the site after enable; ask again until it is known.
            for (int i = 0; i < 50 && !h.run("Steve: /seltelix vote").printed("Click here"); i++) h.run("wait 0.1");
            h.await("\\[Steve\\]  \\[Click here to vote for us\\] <OPEN_URL http://127.0.0.1:" + h.site.port()
                    + "/vote\\?server=6&u=Steve>");
            h.await("ExampleList » http://127.0.0.1:1/vote\\?user=Steve <OPEN_URL http://127.0.0.1:1/vote\\?user=Steve>");
            h.await(" • http://127.0.0.1:2/v\\?u=Steve <OPEN_URL http://127.0.0.1:2/v\\?u=Steve>");
        }
    }

    /** Job 4: the site's top voters, the count clamped to 1..50. */
    @Test
    void topShowsSiteLeaderboard() throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            vote(h, "Zed");
            h.run("/seltelix top 0").awaitRequest("GET /api/v1/top\\?limit=1&");
            h.await("\\[console\\] ------ Top voters \\d{4}-\\d\\d ------");
            h.await("\\[console\\]  #1 (Steve|Alex|Zed) - [1-9]");
            h.await("Votes on this server: 0");
            assertFalse(h.printed(" #2 "), "more entries than asked for");
            h.run("/seltelix top 500").awaitRequest("GET /api/v1/top\\?limit=50&");
            h.await(" #2 ");
        }
    }

    /** Job 5: only an operator's code is relayed to the site, and the answer told. */
    @Test
    void claimRelaysOperatorsCode() throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            h.run("join Steve").run("Steve: /seltelix claim SLX-4821").await("Only server operators can claim");
            h.run("op Steve").run("Steve: /seltelix claim SLX-4821").await("\\[Steve\\] .*Claim code sent");
            String request = h.awaitRequest("POST /api/v1/claim/command ");
            assertTrue(request.contains("\"code\":\"SLX-4821\"") && request.contains("\"op\":true")
                    && request.contains("\"player\":\"Steve\"") && request.endsWith("-> 200"), request);
            assertTrue(h.requests.stream().filter(r -> r.contains("/claim/command")).count() == 1, "non-op relayed");
        }
    }

    /** Job 7: browse status for admins only; browse reload re-reads explorer.yml. */
    @Test
    void browseStatusAndReload() throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            h.run("join Steve").run("Steve: /seltelix browse status").await("\\[Steve\\] You do not have permission");
            h.run("/seltelix browse status").await("------ Server browser ------");
            h.await("Browser: on \\(cache 60s\\)");
            h.await("Transfers out: disabled");
            Files.writeString(dir.resolve("plugins/VotingSite/explorer.yml"), "browser:\n  cache-seconds: 42\n");
            h.run("/seltelix browse reload").await("\\[console\\] .*explorer.yml reloaded\\.");
            h.run("/seltelix browse status").await("Browser: on \\(cache 42s\\)");
        }
    }

    /** Job 8: command.aliases registers free names and refuses common or taken ones. */
    @Test
    void aliasesRegisteredOrRefused() throws Exception {
        try (Harness h = new Harness(dir, Harness.config("command:\n  aliases: [sv, Vote, votingsite]"))) {
            h.await("Registered '/sv' as an alias of /seltelix\\.");
            h.await("WARNING Refusing to register '/vote' as an alias");
            h.await("WARNING Not registering '/votingsite': something on this server already provides it");
            h.run("/sv").await("\\[console\\] ----- SelteLix -----");
        }
    }

    /** Job 9: reload re-reads config.yml (mode), reschedules the poll and reloads explorer.yml. */
    @Test
    void reloadAppliesNewConfig() throws Exception {
        try (Harness h = new Harness(dir, Harness.config("mode: votifier"))) {
            h.await("enabled in 'votifier' mode");
            Path data = dir.resolve("plugins/VotingSite");
            Path config = data.resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("mode: votifier", "mode: poll"));
            Files.writeString(data.resolve("explorer.yml"), "browser:\n  cache-seconds: 42\n");
            assertFalse(h.requests.stream().anyMatch(r -> r.contains("/votes/unclaimed")), "polled in votifier mode");
            h.run("/votingsite reload").await("\\[console\\] .*Configuration reloaded\\.");
            h.run("/votingsite status").await("Mode: poll");
            h.run("/seltelix browse status").await("cache 42s");
            h.awaitRequest("GET /api/v1/votes/unclaimed");
        }
    }

    /** Job 13: the local status lines, then the listing's rank from the site. */
    @Test
    void statusShowsLocalStateAndRank() throws Exception {
        try (Harness h = new Harness(dir, Harness.config(SITES))) {
            // Three fresh votes put the own listing first this month, whatever the date.
            for (String name : new String[] {"Ann", "Bob", "Cat"}) vote(h, name);
            h.run("/votingsite status").await("Mode: poll");
            h.await("API configured: true");
            h.await("Votes delivered: 0");
            h.await("Vote party: 0/50");
            h.await("Votifier: off");
            h.await("Other vote sites: ExampleList");
            h.await("\\[console\\] Listed as: Stand-in Test Server \\(rank #1, [3-7] votes this month\\)");
        }
    }

    /** Job 14: subcommands, online players, vote-sites and browse admin words are offered. */
    @Test
    void tabCompletes() throws Exception {
        try (Harness h = new Harness(dir, Harness.config(SITES))) {
            h.run("join Steve");
            h.run("tab console /votingsite ").await("^\\[tab\\] reload, testvote, referral, poll, status$");
            h.run("tab console /votingsite testvote ").await("^\\[tab\\] Steve$");
            h.run("tab console /votingsite testvote Steve Ex").await("^\\[tab\\] ExampleList$");
            h.run("tab Steve /seltelix ").await("^\\[tab\\] vote, top, browse, claim$");
            h.run("tab console /seltelix browse ").await("^\\[tab\\] reload, status$");
            h.run("tab Steve /seltelix browse ").await("^\\[tab\\]$");
        }
    }

    /** A vote for the own listing at the site, as a player casts it there. */
    private static void vote(Harness h, String name) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + h.site.port()
                + "/vote?username=" + name)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding());
    }
}
