package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import standin.server.StandInServer;
import standin.site.SiteServer;

/**
 * The site stand-in and the stand-in server with the plug-in loaded from target/classes, as a
 * server loads its jar; what both print is kept so a test can wait for a line.
 */
final class Harness implements AutoCloseable {

    /** The site stand-in's key for this server's listing, from stubs/site-example.json. */
    static final String KEY = "standin-key";

    final Path dir;
    final SiteServer site;
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private int mark;

    /**
     * Starts both, with {@code config} (YAML) as the plug-in's config.yml; the plug-in merges the
     * rest of its options in. "%site%" in it is the site stand-in's address.
     */
    Harness(Path dir, String config, String... with) throws IOException {
        this.dir = dir;
        this.site = SiteServer.start(0, Path.of("stubs/site-example.json"), requests::add);
        Path data = dir.resolve("plugins/VotingSite");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"),
                config.replace("%site%", "http://127.0.0.1:" + site.port()));
        start(with);
    }

    /** Config with the site stand-in and its key, and the given extra lines. */
    static String config(String... extra) {
        return "site:\n  url: \"%site%\"\n  api-key: \"" + KEY + "\"\n" + String.join("\n", extra) + "\n";
    }

    void start(String... with) {
        server = StandInServer.start(dir, Path.of("target/classes"), Set.of(with), lines::add);
    }

    /** Runs one console line as typed, and forgets what was printed before it. */
    Harness run(String line) {
        mark = lines.size();
        server.run(line);
        return this;
    }

    /** Waits for a printed line (since the last run) that matches, and returns it. */
    String await(String regex) {
        return awaitIn(() -> lines.subList(mark, lines.size()), regex, "line");
    }

    /** Waits for a request line at the site stand-in that matches, and returns it. */
    String awaitRequest(String regex) {
        return awaitIn(() -> requests, regex, "request");
    }

    private static String awaitIn(Supplier<List<String>> source, String regex, String what) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (String line : source.get()) {
                if (pattern.matcher(line).find()) return line;
            }
            sleep();
        }
        return fail("no " + what + " matching " + regex + " in:\n" + String.join("\n", source.get()));
    }

    /** Whether a line since the last run matches (no waiting: check after an awaited line). */
    boolean printed(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return lines.subList(mark, lines.size()).stream().anyMatch(l -> pattern.matcher(l).find());
    }

    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    @Override
    public void close() {
        stop();
        site.stop();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
