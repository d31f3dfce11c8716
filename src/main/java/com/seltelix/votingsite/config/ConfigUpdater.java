package com.seltelix.votingsite.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Adds missing keys to an older on-disk config without disturbing anything a server owner wrote.
 *
 * <p>Existing keys keep their values exactly as configured: the file is never re-serialised through
 * YAML, so the comments, grouping and key order the owner put there survive the update. Comments that
 * describe a newly added key are inserted alongside it.</p>
 */
public final class ConfigUpdater {

    private ConfigUpdater() {}

    /**
     * Inserts any keys present in {@code defaultResource} but absent from the config at {@code diskFile}.
     *
     * @return how many settings were added (zero means nothing was written and the file is untouched)
     */
    public static int update(File diskFile, InputStream defaultResource) throws IOException, InvalidConfigurationException {
        if (defaultResource == null) return 0; // no template shipped, nothing to merge against
        String defaultText = readAll(defaultResource);
        // The template is read before this check, so its stream is closed even when there is no
        // file on disk.
        if (!diskFile.isFile()) return 0; // no config on disk to update

        String diskText = readFile(diskFile);
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString(defaultText);
        YamlConfiguration disk = new YamlConfiguration();
        disk.loadFromString(diskText);

        // Only missing leaves are counted; an absent subsection is implied by its absent leaves.
        List<String> missing = new ArrayList<>();
        for (String path : defaults.getKeys(true)) {
            // Sections are skipped so a missing subtree counts each of its settings, not the
            // section itself; this count is the return value.
            if (!disk.isSet(path) && !defaults.isConfigurationSection(path)) missing.add(path);
        }
        if (missing.isEmpty()) return 0;

        // If a whole subtree is missing, insert it once, at its top-most absent key. Otherwise
        // we would paste the same block for every key inside it.
        List<String> roots = new ArrayList<>();
        Set<String> rootSet = new LinkedHashSet<>();
        for (String path : defaults.getKeys(true)) {
            // Keys come in depth-first order, so a missing parent is met before its children; e.g.
            // with "a" absent, "a" becomes a root and "a.b" and "a.c" are skipped.
            if (isDescendantOfAny(path, rootSet) || disk.isSet(path)) continue;
            // A section the owner emptied ("rewards: {}") stays empty: nothing can go under its line.
            String parent = parentOf(path);
            if (!parent.isEmpty() && disk.isConfigurationSection(parent) && disk.getConfigurationSection(parent).getKeys(false).isEmpty()) {
                rootSet.add(path);
                continue;
            }
            roots.add(path);
            rootSet.add(path);
        }
        if (roots.isEmpty()) return 0;

        List<String> defaultLines = splitLines(defaultText);
        /*
         * Two indexes over the default config, for opposite jobs:
         *
         *  - pathLine: which line opens the key that we want to copy;
         *  - children: which keys live inside a given section, so that position can be found.
         */
        Map<String, int[]> pathLine = indexPaths(defaultLines);
        Map<String, List<String>> children = new LinkedHashMap<>();
        for (String path : defaults.getKeys(true)) {
            children.computeIfAbsent(parentOf(path), k -> new ArrayList<>()).add(path);
        }

        // The file is written back with CRLF if it contained any, keeping the owner's line
        // endings.
        boolean crlf = diskText.contains("\r\n");
        List<String> workingLines = splitLines(diskText);
        Set<String> inserted = new LinkedHashSet<>();

        // Re-index the working file before each insertion: an insertion shifts every line below it.
        for (String root : roots) {
            int[] loc = pathLine.get(root);
            // Roots the text index cannot find, such as keys written in flow style, are skipped
            // without writing anything for them.
            if (loc == null) continue; // key not found in the template text
            List<String> block = extractBlock(defaultLines, loc[0], loc[1]);

            // Indexes are rebuilt each pass because every insertion shifts the lines below it.
            Map<String, int[]> workingIndex = indexPaths(workingLines);
            int insertAt = findInsertionLine(root, parentOf(root), children, workingIndex, workingLines);

            List<String> insert = new ArrayList<>();
            // Do not fuse onto the previous entry.
            if (insertAt > 0 && !workingLines.get(insertAt - 1).isBlank()) insert.add("");
            insert.addAll(block);
            workingLines.addAll(insertAt, insert);
            inserted.add(root);
        }
        if (inserted.isEmpty()) return 0;

        String newline = crlf ? "\r\n" : "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < workingLines.size(); i++) {
            out.append(workingLines.get(i));
            if (i < workingLines.size() - 1) out.append(newline);
        }
        // A trailing newline is restored only when the original file ended with one.
        if (diskText.endsWith("\n") && !out.toString().endsWith("\n")) out.append(newline);
        Files.write(diskFile.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        // Returns the count of missing settings inside the inserted blocks, which can exceed the
        // number of blocks.
        return (int) missing.stream().filter(path -> isDescendantOfAny(path, inserted)).count();
    }

    /**
     * Finds the line to insert before: directly after the previous sibling's block when the owner left
     * one; for a top-level key, before the first key under the file's leading comments; otherwise just
     * below its parent's line, or at the end of the file when the parent is missing.
     */
    private static int findInsertionLine(String root, String parent, Map<String, List<String>> children,
                                         Map<String, int[]> workingIndex, List<String> workingLines) {
        List<String> siblings = children.getOrDefault(parent, List.of());
        int at = siblings.indexOf(root);
        // Walk back to the nearest sibling the owner actually has, and follow its whole block. This
        // matters when that sibling has children: appending directly under a nested key would indent
        // the new entry into it instead of landing at this section's level.
        for (int i = at - 1; i >= 0; i--) {
            String sibling = siblings.get(i);
            int[] loc = workingIndex.get(sibling);
            if (loc != null) return blockEnd(workingLines, loc[0], loc[1]);
        }
        // No earlier sibling present, and the parent itself may be entirely missing.
        if (parent.isEmpty()) {
            // For a top-level key the insertion point is the first non-comment line, so the file's
            // header comments stay on top; an all-comment file inserts at its end.
            int firstKey = workingLines.size();
            for (int i = 0; i < workingLines.size(); i++) {
                String t = workingLines.get(i).trim();
                if (!t.isEmpty() && !t.startsWith("#")) { firstKey = i; break; }
            }
            return firstKey;
        }
        int[] parentLoc = workingIndex.get(parent);
        if (parentLoc == null) return workingLines.size();
        // With no earlier sibling, the key goes right under its parent so it lands before any
        // later siblings.
        return parentLoc[0] + 1;
    }

    /**
     * Lifts the block belonging to {@code keyLine} out of the default file: the key, every line indented
     * beneath it, and the comment lines that sit directly above it at the same indent.
     */
    private static List<String> extractBlock(List<String> lines, int keyLine, int indent) {
        int start = keyLine;
        while (start > 0) {
            String prev = lines.get(start - 1);
            // Only comments directly above the key at its own indent travel with it.
            if (prev.isBlank()) break; // a gap means the comments above belong elsewhere
            if (leadingSpaces(prev) != indent) break;
            if (!prev.trim().startsWith("#")) break;
            start--;
        }
        int end = blockEndInSource(lines, keyLine, indent);
        return new ArrayList<>(lines.subList(start, end));
    }

    /** Exclusive index just after the block rooted at {@code keyLine}, trailing blank lines excluded. */
    private static int blockEndInSource(List<String> lines, int keyLine, int indent) {
        int i = keyLine + 1;
        int end = keyLine + 1;
        while (i < lines.size()) {
            String line = lines.get(i);
            // A blank line neither ends nor extends the block; only the next non-blank line
            // decides, so trailing blanks stay outside the range.
            if (line.isBlank()) { i++; continue; } // keep scanning: a comment may continue the block
            int li = leadingSpaces(line);
            String t = line.trim();
            if (t.startsWith("#")) {
                // A deeper comment belongs to the block; one at the key's indent or shallower ends
                // it.
                if (li > indent) { i++; end = i; continue; }
                break;
            }
            // List items written at their key's own indent (as YAML dumps them) belong to it too.
            if (li > indent || (li == indent && (t.startsWith("- ") || t.equals("-")))) { i++; end = i; continue; }
            break;
        }
        return end;
    }

    /** Exclusive end of a block already sitting in the working file. */
    private static int blockEnd(List<String> lines, int keyLine, int indent) {
        // Same walk, run over the owner's file.
        return blockEndInSource(lines, keyLine, indent);
    }

    /**
     * Maps every dotted path in the file to the line where it opens, along with that line's indent.
     *
     * <p>Only scalar and subsection keys are indexed; list items and comments are skipped, so a list
     * value is always copied whole rather than being mistaken for keys inside it.</p>
     */
    private static Map<String, int[]> indexPaths(List<String> lines) {
        Map<String, int[]> map = new LinkedHashMap<>();
        List<String> stack = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) continue;
            String t = line.trim();
            if (t.startsWith("#")) continue;
            // List items are skipped so their text is never read as keys.
            if (t.startsWith("- ") || t.equals("-")) continue; // list item, not a key
            int indent = leadingSpaces(line);
            int colon = topLevelColon(t);
            if (colon < 0) continue;
            String key = t.substring(0, colon).trim();
            if (key.isEmpty()) continue;
            // Entries at the same or deeper indent are popped, so a sibling replaces its previous
            // sibling in the path; e.g. "a:" at 0 then "b:" at 2 gives "a.b".
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                stack.remove(stack.size() - 1);
            }
            stack.add(key);
            indents.add(indent);
            String path = String.join(".", stack);
            map.put(path, new int[]{i, indent});
        }
        return map;
    }

    /** Index of the value-separating colon, ignoring colons that are quoted or not followed by a space. */
    private static int topLevelColon(String t) {
        boolean inSingle = false, inDouble = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // A quote inside the other kind of quote is literal, so "it's" does not open a
            // single-quoted span.
            if (c == '\'' && !inDouble) { inSingle = !inSingle; continue; }
            if (c == '"' && !inSingle) { inDouble = !inDouble; continue; }
            if (c == ':' && !inSingle && !inDouble) {
                // `vote:` is a key, `vote: true` is a key and a value, `https://x` is neither.
                if (i + 1 == t.length() || t.charAt(i + 1) == ' ') return i;
            }
        }
        return -1;
    }

    private static int leadingSpaces(String line) {
        // Only spaces are counted; YAML indentation cannot use tabs.
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') n++;
        return n;
    }

    private static boolean isDescendantOfAny(String path, Set<String> roots) {
        for (String root : roots) {
            // The "." suffix keeps "ab" from counting as a child of root "a".
            if (path.equals(root) || path.startsWith(root + ".")) return true;
        }
        return false;
    }

    private static String parentOf(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(0, dot);
    }

    /** Splits on any line terminator; the terminators themselves are dropped. */
    private static List<String> splitLines(String text) {
        // CR-only and CRLF files are normalised to LF so the scan splits them the same way.
        String normalised = text.replace("\r\n", "\n").replace("\r", "\n");
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < normalised.length(); i++) {
            if (normalised.charAt(i) == '\n') {
                out.add(normalised.substring(start, i));
                start = i + 1;
            }
        }
        // A final newline adds no empty line at the end; the writer restores it separately.
        if (start < normalised.length()) out.add(normalised.substring(start));
        return out;
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) buffer.write(chunk, 0, read);
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
