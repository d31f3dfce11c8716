/*
 * Runs ConfigUpdater.update against an owner's config.yml and a fixed defaults stream. It checks
 * that the update inserts only the missing options and returns how many it inserted. It also
 * checks that the update keeps the owner's values, comments and line endings, and that a second
 * run changes nothing. Other cases cover list items written at their key's indent and a section
 * the owner emptied on purpose.
 */
package com.seltelix.votingsite.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New options merged into an owner's older config.yml on start. */
class ConfigUpdaterTest {

    /**
     * Defaults with the sections s and b, comments placed above keys, a list under b.d and a blank
     * line between sections.
     */
    private static final String DEFAULTS = String.join("\n",
            "# header", "a: 1", "s:", "  x: 1", "  # about y", "  y: 2", "", "# about b", "b:", "  c: 2", "  d:",
            "    - \"give %player% 1\"", "  f: true", "e: 4", "");

    @Test
    void insertsMissingOptionsOnceKeepingTheOwnersText(@TempDir Path dir) throws Exception {
        File file = dir.resolve("config.yml").toFile();
        String owner = "# mine\r\na: 9\r\ns:\r\n  x: 7 # kept\r\n# keep me\r\ne: 5\r\n";
        Files.writeString(file.toPath(), owner);

        // 4 counts the leaf options s.y, b.c, b.d and b.f; the section b is not counted on its
        // own.
        assertEquals(4, update(file));
        String text = Files.readString(file.toPath());
        // The owner's CRLF endings carry into the inserted lines. s.y goes after the owner's x,
        // with its comment. The whole b block, with "# about b", goes before the owner's "# keep
        // me", so that comment stays above e.
        assertEquals("# mine\r\na: 9\r\ns:\r\n  x: 7 # kept\r\n\r\n  # about y\r\n  y: 2\r\n"
                + "\r\n# about b\r\nb:\r\n  c: 2\r\n  d:\r\n    - \"give %player% 1\"\r\n  f: true\r\n# keep me\r\ne: 5\r\n", text);

        assertEquals(0, update(file));
        assertEquals(text, Files.readString(file.toPath()), "a second run changed the file");
    }

    @Test
    void insertsAfterAListWrittenAtItsKeysIndent(@TempDir Path dir) throws Exception {
        // Bukkit's own saveConfig writes list items at the key's indent.
        File file = dir.resolve("config.yml").toFile();
        // "- say hi" sits at d's own indent, so the updater must still treat it as d's value and
        // put f after it, not inside the list.
        Files.writeString(file.toPath(), "a: 1\ns:\n  x: 1\n  y: 2\nb:\n  c: 2\n  d:\n  - \"say hi\"\ne: 4\n");
        assertEquals(1, update(file));
        YamlConfiguration merged = new YamlConfiguration();
        // Checked by parsing, because only the values matter here, not the exact text.
        merged.loadFromString(Files.readString(file.toPath()));
        assertEquals(List.of("say hi"), merged.getStringList("b.d"));
        assertTrue(merged.getBoolean("b.f"));
    }

    @Test
    void leavesASectionTheOwnerEmptied(@TempDir Path dir) throws Exception {
        File file = dir.resolve("config.yml").toFile();
        // s is present but written as an empty map, so s.x and s.y are not added back and nothing
        // changes.
        String owner = "a: 1\ns: {}\nb:\n  c: 2\n  d:\n    - \"say hi\"\n  f: true\ne: 4\n";
        Files.writeString(file.toPath(), owner);
        assertEquals(0, update(file));
        assertEquals(owner, Files.readString(file.toPath()));
    }

    private static int update(File file) throws Exception {
        return ConfigUpdater.update(file, new ByteArrayInputStream(DEFAULTS.getBytes(StandardCharsets.UTF_8)));
    }
}
