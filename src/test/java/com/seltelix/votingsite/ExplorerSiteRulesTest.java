package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The explorer's talk with the site: the vote-status fallback, and which chat leaves the server. */
class ExplorerSiteRulesTest {

    @Test
    void streakNotFoundFallsBackToVoteCheckOnce(@TempDir Path dir) throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            String body = switch (path) {
                case "/api/v1/votes/check" -> "{\"voted_recently\":false,\"month\":7,\"total\":9}";
                case "/api/servers" -> "{\"servers\":[]}";
                default -> null;
            };
            byte[] out = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        site.start();
        String config = "site:\n  url: \"http://127.0.0.1:" + site.getAddress().getPort() + "\"\n  api-key: \"k\"\n";
        try (Harness h = new Harness(dir, config)) {
            for (String name : List.of("Steve", "Alex")) {
                h.run("join " + name).run(name + ": /seltelix browse");
                inventoryShows(h, name, "This month: 7 \\(9 all time\\)");
                assertTrue(h.printed("Streak is not tracked by this site"));
            }
            assertEquals(1, paths.stream().filter("/api/v1/player/streak"::equals).count(), "a 404 is remembered");
            assertEquals(2, paths.stream().filter("/api/v1/votes/check"::equals).count());
        } finally {
            site.stop(0);
        }
    }

    @Test
    void chatSampleKeepsOnlyPublicCleanAnonymousLines(@TempDir Path dir) throws Exception {
        Path explorer = dir.resolve("plugins/VotingSite/explorer.yml");
        Files.createDirectories(explorer.getParent());
        Files.writeString(explorer, "report:\n  chat: true\n  chat-sample-one-in: 1\n  chat-blocklist: [SecretWord]\n");
        try (Harness h = new Harness(dir, Harness.config())) {
            // Another plug-in narrowing a message to a channel: it no longer reaches everyone.
            Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, new Listener() { }, EventPriority.LOWEST,
                    (l, e) -> {
                        AsyncPlayerChatEvent chat = (AsyncPlayerChatEvent) e;
                        if (chat.getMessage().startsWith("psst")) chat.getRecipients().removeIf(p -> p.getName().equals("Alex"));
                    }, Bukkit.getPluginManager().getPlugin("VotingSite"), false);
            h.run("join Steve").run("join Alex");
            for (String line : List.of("psst team only", "my secretWORD here", "see https://example.org/x and www.example.net now", "hello all")) {
                h.run("Steve: " + line).await("\\[Steve\\] <Steve> " + line.substring(0, 4));
            }
            String body = h.awaitRequest("POST /api/v1/telemetry .*hello all");
            assertTrue(body.contains("\"text\":\"see [link] and [link] now\""), body);
            assertFalse(body.matches("(?i).*(psst|secret|username).*"), body);
        }
    }

    /** Looks at the player's menu until a line shows, as the site's answers arrive. */
    private static void inventoryShows(Harness h, String name, String regex) {
        for (int i = 0; i < 100 && !h.run("inv " + name).printed(regex); i++) h.run("wait 0.1");
        assertTrue(h.run("inv " + name).printed(regex), name + "'s menu never showed " + regex);
    }
}
