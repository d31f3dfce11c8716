/*
 * setProperty(file, key, value) returns true only when it changes the file. It rewrites an
 * uncommented key line as key=value, skips lines commented out with #, and appends the pair when
 * the key is missing, using the line ending the file already uses.
 */
package com.seltelix.votingsite.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server.properties edit behind accepts-transfers. */
class PropertiesFileEditorTest {

    @Test
    void editsInPlaceOrAppends(@TempDir Path dir) throws Exception {
        File file = dir.resolve("server.properties").toFile();
        // The commented line is not matched. The spaced "accepts-transfers = false" is, and it
        // comes back as "accepts-transfers=true" with no spaces. The colon in motd must not be
        // read as a separator.
        Files.writeString(file.toPath(), "#accepts-transfers=false\r\naccepts-transfers = false\r\nmotd=A: b\r\n");
        assertTrue(PropertiesFileEditor.setProperty(file, "accepts-transfers", "true"));
        String edited = "#accepts-transfers=false\r\naccepts-transfers=true\r\nmotd=A: b\r\n";
        assertEquals(edited, Files.readString(file.toPath()));
        // The value is already true, so the call reports no change and leaves the bytes alone.
        assertFalse(PropertiesFileEditor.setProperty(file, "accepts-transfers", "true"));
        assertEquals(edited, Files.readString(file.toPath()));

        assertTrue(PropertiesFileEditor.setProperty(file, "max-players", "20"));
        assertEquals(edited + "max-players=20\r\n", Files.readString(file.toPath()));
        Files.writeString(file.toPath(), "motd=x");
        // The file has no line ending, so \n separates the new pair and nothing is added after it.
        assertTrue(PropertiesFileEditor.setProperty(file, "accepts-transfers", "true"));
        assertEquals("motd=x\naccepts-transfers=true", Files.readString(file.toPath()));
    }
}
