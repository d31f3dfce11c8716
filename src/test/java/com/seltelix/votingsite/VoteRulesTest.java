package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of VoteQueue, RewardService and the Votifier mode, on one running server: each part
 * uses its own players; the party is only switched on for the RewardService part.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoteRulesTest {

    private Harness h;

    @BeforeAll
    void start(@TempDir Path dir) throws Exception {
        // Written before the server starts, so the plug-in loads this file and rolls the stale
        // month on start.
        Path data = Files.createDirectories(dir.resolve("plugins/VotingSite"));
        // Left by an earlier month: vote 5 (Alex, unclaimed on the site) was handled but its claim was lost.
        Files.writeString(data.resolve("votes.yml"), """
                meta: {month: "2000-01", total: 10, month-total: 4, seen-ids: ["5"], sites: {oldsite: {total: 6, month: 3}}}
                counts:
                  old: {name: Old, total: 7, month: 3, last: "%s", streak: 2, best-streak: 5, sites: {oldsite: {total: 6, month: 3}}}
                  bed: {rock: {name: Bed.Rock, total: 2, month: 2, sites: {oldsite: {total: 2, month: 2}}}}
                """.formatted(LocalDate.now().minusDays(1)));
        // Votifier mode, no stats fetches, an offline queue of two that keeps unknown players,
        // milestones at 2 and every 3, and the party off until rewardService.
        h = new Harness(dir, Harness.config("mode: votifier", "stats-interval-seconds: 0",
                "offline-queue:\n  ignore-unknown-players: false\n  max-per-player: 2\n  deliver-delay-seconds: 0",
                "rewards:\n  commands:\n    - \"say default %player% %votes%\"",
                "vote-sites:\n  ExampleList:\n    service: \"ExampleList.com\"\n    commands:\n      - \"say site %player% %service%\"",
                "milestones:\n  every:\n    enabled: true\n    interval: 3\n    commands:\n      - \"say every %player% %votes%\""
                        + "\n  at:\n    2:\n      - \"say at %player% %votes%\"",
                "vote-party:\n  enabled: false\n  threshold: 3\n  announce-every: 2\n  commands:\n    - \"say party %threshold%\"",
                "monthly-top:\n  rewards:\n    1: [\"say gold %player%\"]\n    2: [\"say silver %player%\"]"
                        + "\n    3: [\"say bronze %player% %rank% %votes% %month%\"]"), "PlaceholderAPI", "NuVotifier");
    }

    @AfterAll
    void stop() {
        if (h != null) h.close();
    }

    @Test
    @Order(1)
    void voteQueue() throws Exception {
        // The month rolled on start: month counts zeroed (also for a player without month-key), totals kept.
        h.run("papi Old %votingsite_votes% %votingsite_votes_month% %votingsite_site_oldsite_votes% "
                + "%votingsite_site_oldsite_votes_month% %votingsite_server_votes% %votingsite_server_votes_month% "
                + "%votingsite_server_site_oldsite_votes% %votingsite_server_site_oldsite_votes_month%")
                .await("^\\[papi\\] 7 0 6 0 10 0 6 0$");
        // A name with a dot is kept nested, and rolls all the same.
        h.run("papi Bed.Rock %votingsite_site_oldsite_votes% %votingsite_site_oldsite_votes_month%").await("^\\[papi\\] 2 0$");
        // Bed.Rock is stored at counts.bed.rock; a month key at counts.bed would mean the roll
        // split the name at its dot.
        assertFalse(YamlConfiguration.loadConfiguration(h.dir.resolve("plugins/VotingSite/votes.yml").toFile())
                .isSet("counts.bed.month"), "the roll wrote a month count beside a nested name");

        // Vote 5 comes back from the site although it was seen: claimed again, not rewarded again.
        String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + h.site.port() + "/vote?username=Dave"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Dave's new id follows 5 in the claim; 5 is claimed again, yet Alex stays at 0.
        long id = Json.number(Json.asObject(Json.parse(reply)), "id", 0);
        h.run("/votingsite poll");
        h.awaitRequest("POST /api/v1/votes/claim .*\"ids\":\\[5," + id + "\\]");
        h.run("papi Alex %votingsite_votes%").await("^\\[papi\\] 0$");
        h.run("papi Dave %votingsite_votes%").await("^\\[papi\\] 1$");

        // A day after the last vote the streak goes on; the best stays while higher; counts per site.
        h.run("vote ExampleList.com Old");
        h.run("vote Other.net Old");
        // The streak of 2 from yesterday becomes 3, and the best of 5 stays; 7 plus two votes
        // gives 9; oldsite keeps its 6.
        h.run("papi Old %votingsite_streak% %votingsite_best_streak% %votingsite_votes% %votingsite_site_examplelist_votes% "
                + "%votingsite_server_site_examplelist_votes_month% %votingsite_site_other_net_votes_month% "
                + "%votingsite_site_oldsite_votes%").await("^\\[papi\\] 3 5 9 1 1 1 6$");

        // An offline player's queue keeps only offline-queue.max-per-player entries.
        for (int i = 0; i < 3; i++) h.run("vote ExampleList.com Bob");
        assertFalse(h.printed("say site Bob"), "an offline player was rewarded before joining");
        // Three votes were queued but only two kept, so the join delivers rewards for 2.
        h.run("join Bob").await("\\[Bob\\] .*rewards for 2 vote\\(s\\)");
        assertTrue(h.printed("/say site Bob ExampleList.com"));
    }

    @Test
    @Order(2)
    void rewardService() throws Exception {
        // Reload turns on the party of 3, announced every 2 votes.
        edit("vote-party:\n  enabled: false", "vote-party:\n  enabled: true");
        h.run("join Steve");
        // At zero votes the at-2 milestone is two away, nearer than every-3.
        h.run("papi Steve %votingsite_next_milestone%").await("^\\[papi\\] 2$");

        // A listed site's own commands replace the default ones; an online player is rewarded at once.
        h.run("vote ExampleList.com Steve").await("/say site Steve ExampleList.com");
        h.await("\\[Steve\\] .*Thanks for voting on ExampleList.com! You have 1 votes");
        assertFalse(h.printed("say default"));

        // Second vote: default commands, the at-2 milestone, and an announcement because 2 is a
        // multiple of announce-every.
        h.run("vote Other.net Steve").await("/say default Steve 2");
        h.await("/say at Steve 2");
        h.await("\\[Steve\\] .*Milestone! You reached 2 votes");
        h.await("\\[broadcast\\] .*Vote party: 2/3 - 1 votes to go");
        assertFalse(h.printed("say every"));

        h.run("vote Other.net Steve").await("/say every Steve 3");
        h.await("\\[broadcast\\] .*Vote party! 3 votes reached");
        h.await("/say party 3");
        // After 3 votes the next milestone, 6, is three away; the party count restarted at 0; all
        // votes fell on one day, so the best streak is 1.
        h.run("papi Steve %votingsite_next_milestone% %votingsite_party_votes% %votingsite_best_streak%")
                .await("^\\[papi\\] 3 0 1$");

        // Monthly top: ranks 1 to 3 only, each from its own key, and fewer for a shorter list.
        Object plugin = Bukkit.getPluginManager().getPlugin("VotingSite");
        Object rewards = plugin.getClass().getMethod("rewards").invoke(plugin);
        Method pay = rewards.getClass().getMethod("payMonthlyTop", List.class, String.class);
        // TopEntry is loaded through the plug-in's class loader, because payMonthlyTop takes that
        // loader's class and not the test's copy.
        Constructor<?> entry = plugin.getClass().getClassLoader()
                .loadClass(VoteApiClient.TopEntry.class.getName()).getConstructor(String.class, int.class);
        h.run("wait 0");
        pay.invoke(rewards, List.of(entry.newInstance("Ann", 9), entry.newInstance("Ben", 7),
                entry.newInstance("Cid", 5), entry.newInstance("Dan", 4)), "2000-01");
        h.await("/say bronze Cid 3 5 2000-01");
        assertTrue(h.printed("/say gold Ann") && h.printed("/say silver Ben"));
        assertTrue(h.printed("\\[broadcast\\] .*#3 voter of 2000-01: Cid with 5 votes"));
        // Dan is fourth, and only ranks 1 to 3 have rewards.
        assertFalse(h.printed("Dan"), "rank 4 was paid");
        h.run("wait 0");
        // A one-entry list pays gold only and broadcasts no #2.
        pay.invoke(rewards, List.of(entry.newInstance("Eve", 2)), "2000-02");
        h.await("/say gold Eve");
        assertFalse(h.printed("#2 voter"));
    }

    @Test
    @Order(3)
    void votifierModeRewardsUnlistedServices() throws Exception {
        // Poll mode's filter is job 16's; votifier mode takes any service.
        h.run("vote Other.net Carl").await("\\[broadcast\\] .*Carl voted on Other.net \\(1 votes\\)");
    }

    /**
     * Fails when the text is absent, so a changed default config cannot skip the edit unnoticed.
     */
    private void edit(String from, String to) throws Exception {
        Path file = h.dir.resolve("plugins/VotingSite/config.yml");
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
        h.run("/votingsite reload").await("Configuration reloaded");
    }
}
