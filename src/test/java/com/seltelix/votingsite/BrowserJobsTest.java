package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server browser (JOBS.md 6) and accepts-transfers (22), driven as a player and an owner do. */
final class BrowserJobsTest {

    @TempDir
    Path dir;

    /**
     * Job 6: site results with vote status, a Realm without an invite, saved searches and their
     * refresh, a facet and an anvil search change the query, detail, confirm, transfer.
     */
    @Test
    void browseSearchAndTransfer() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/VotingSite"));
        Files.writeString(data.resolve("explorer.yml"),
                "browser:\n  open-cooldown-seconds: 0\ntransfer:\n  enabled: true\n  warmup-seconds: 1\n");
        try (Harness h = new Harness(dir, Harness.config())) {
            h.run("join Steve").run("Steve: /seltelix browse");
            h.awaitRequest("GET /api/servers\\?game=minecraft&sort=votes&page=1 ");
            see(h, "^\\[inv\\] (1[89]|2[0-3]) \\w+ x\\d+ Skyblock Haven$");
            assertTrue(h.printed("^\\[inv\\] 0 GRASS_BLOCK x1 Game$") && h.printed("^\\[inv\\] 7 NAME_TAG x1 Search keywords$")
                    && h.printed("^\\[inv\\] 53 OAK_DOOR x1 Close$"), "facets and controls");
            assertTrue(!h.printed("Stand-in Test Server") && !h.printed("Rusty Island"), "own or other game listed");
            see(h, "^\\[inv\\]     Voted - next in \\d+h \\d+m$"); // Steve voted for Skyblock Haven

            // A Realm the site gave no invite code for: the address line, and the menu closes.
            click(h, h.run("inv Steve").await("^\\[inv\\] \\d+ \\w+ x1 Cousins Realm$").split(" ")[1] + " shift_left");
            h.await("\\[Steve\\] .*The site did not give an address for Cousins Realm\\.$");
            h.run("Steve: /seltelix browse");
            see(h, "^\\[inv\\] \\d+ \\w+ x\\d+ Skyblock Haven$");

            click(h, "48"); // saved searches; their Refresh asks the site again
            h.awaitRequest("GET /api/v1/player/searches\\?key=\\*\\*\\*&username=Steve ");
            see(h, "^\\[inv\\] 18 NAME_TAG x1 Skyblock I can join$");
            h.requests.clear();
            click(h, "51");
            h.awaitRequest("GET /api/v1/player/searches\\?");
            click(h, "45");

            click(h, "0 right"); // Game: back to Any
            h.awaitRequest("GET /api/servers\\?sort=votes&page=1 ");
            see(h, "^\\[inv\\] \\d+ \\w+ x\\d+ Rusty Island$");

            click(h, "7");
            h.run("rename Steve skyblock");
            click(h, "2");
            h.awaitRequest("GET /api/servers\\?q=skyblock&sort=votes&page=1 ");
            see(h, "^\\[inv\\] 18 \\w+ x\\d+ Skyblock Haven$");

            click(h, "18");
            see(h, "^\\[inv\\] 29 \\w+ x1 Join instantly$");
            click(h, "29");
            see(h, "^\\[inv\\] 29 \\w+ x1 Yes, send me there$");
            click(h, "29");
            h.await("\\[Steve\\] .*Sending you to Skyblock Haven in 1s");
            h.await("^\\[server\\] Steve transferred to 127.0.0.1:25566$");
        }
    }

    /** Job 22: switching transfers on writes accepts-transfers=true into server.properties, with the warning. */
    @Test
    void transfersOnSetsAcceptsTransfers() throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            Path properties = dir.resolve("server.properties");
            assertTrue(Files.readString(properties).contains("accepts-transfers=false"));
            Files.writeString(dir.resolve("plugins/VotingSite/explorer.yml"), "transfer:\n  enabled: true\n");
            h.run("/seltelix browse reload").await("WARNING  It has been set automatically:");
            String text = Files.readString(properties);
            assertTrue(text.contains("accepts-transfers=true") && !text.contains("accepts-transfers=false")
                    && text.contains("max-players=20"), text);
            h.run("/seltelix browse status").await("accepts-transfers in server.properties: false");
        }
    }

    private static void click(Harness h, String slot) {
        // Clicks closer than 150 ms apart are dropped by the menu.
        h.run("wait 0.2").run("click Steve " + slot);
    }

    /** Prints Steve's open inventory until a line matches (results arrive after the site answers). */
    private static void see(Harness h, String regex) {
        for (int i = 0; i < 50 && !h.run("inv Steve").printed(regex); i++) h.run("wait 0.1");
        h.run("inv Steve").await(regex);
    }
}
