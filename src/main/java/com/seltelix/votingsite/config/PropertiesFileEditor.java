package com.seltelix.votingsite.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits one key of a .properties file (server.properties) in place. Properties.store would
 * rewrite the whole file, dropping comments and order, so the line is edited as text instead.
 */
public final class PropertiesFileEditor {

    private PropertiesFileEditor() {}

    /**
     * Set {@code key=value}, replacing the key's line or appending one. Every other line and
     * the file's line endings stay as they were. Returns false when the key already had the value.
     */
    public static boolean setProperty(File file, String key, String value) throws IOException {
        String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).stripLeading();
            if (line.startsWith("#") || line.startsWith("!")) continue;
            int split = separator(line);
            if (split < 0 || !line.substring(0, split).strip().equals(key)) continue;
            if (line.substring(split + 1).strip().equals(value)) return false;
            lines.set(i, key + "=" + value);
            Files.writeString(file.toPath(), String.join(eol, lines), StandardCharsets.ISO_8859_1);
            return true;
        }

        // Appended after the last line; a file that ends with a newline keeps ending with one.
        if (lines.get(lines.size() - 1).isEmpty()) lines.set(lines.size() - 1, key + "=" + value);
        else lines.add(key + "=" + value);
        if (text.endsWith("\n")) lines.add("");
        Files.writeString(file.toPath(), String.join(eol, lines), StandardCharsets.ISO_8859_1);
        return true;
    }

    /** Index of the first '=' or ':' (a key may use either), or -1 when the line has none. */
    private static int separator(String line) {
        int eq = line.indexOf('=');
        int colon = line.indexOf(':');
        if (eq < 0) return colon;
        return colon < 0 ? eq : Math.min(eq, colon);
    }
}
