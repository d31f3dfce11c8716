package com.seltelix.votingsite;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Looks up a player by name without creating a usercache entry for it.
 *
 * Uses Bukkit.getOfflinePlayerIfCached where the server has it, and otherwise reads the
 * server's usercache.json directly, instead of Bukkit.getOfflinePlayer(name), which makes
 * a fresh entry for any name it is asked.
 */
final class UserCache {

    /** Bukkit.getOfflinePlayerIfCached, or null where the server lacks it. */
    private static final Method IF_CACHED = lookup();

    private static synchronized UUID fromFile(String name) {
        File file = cacheFile();
        if (file == null) return null;

        long modified = file.lastModified();
        long length = file.length();
        // The file identity, timestamp and size together detect a rewrite; a change keeping both
        // the same size and timestamp is missed.
        if (!file.equals(parsedFile) || modified != parsedModified || length != parsedLength) {
            parsedFile = file;
            parsedModified = modified;
            parsedLength = length;
            byName = parse(file); // reparse only when the file changed underneath us
        }
        // Names are matched case-insensitively, as the map keys were lowered with the root locale
        // to avoid locale-specific casing.
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The usercache file in the world container, else in the working directory. */
    private static File cacheFile() {
        File inContainer = new File(Bukkit.getWorldContainer(), "usercache.json");
        if (inContainer.isFile()) return inContainer;
        File inWorkingDir = new File("usercache.json");
        return inWorkingDir.isFile() ? inWorkingDir : null;
    }

    private static File parsedFile;
    private static long parsedModified = -1L;
    private static long parsedLength = -1L;
    private static Map<String, UUID> byName = Collections.emptyMap();

    private static Map<String, UUID> parse(File file) {
        Map<String, UUID> result = new HashMap<>();
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Every failure below, including a non-array root, lands in the outer catch and yields
            // an empty map.
            for (Object entry : Json.asArray(Json.parse(text))) {
                Map<String, Object> object = Json.asObject(entry);
                String entryName = Json.string(object, "name", null);
                String uuid = Json.string(object, "uuid", null);
                if (entryName == null || uuid == null) continue;
                try {
                    // last wins for a repeated name
                    result.put(entryName.toLowerCase(Locale.ROOT), UUID.fromString(uuid));
                } catch (IllegalArgumentException ignored) {
                    // a malformed uuid must not spoil the entries around it
                }
            }
            return result;
        } catch (Exception ignored) {
            // an unreadable cache must never throw out of find
            return Collections.emptyMap();
        }
    }

    private UserCache() {}

    static OfflinePlayer find(String name) {
        if (IF_CACHED != null) {
            try {
                // The cached-only lookup returns null for unknown names, which callers treat as
                // not found.
                return (OfflinePlayer) IF_CACHED.invoke(null, name);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // fall through to the file
            }
        }
        UUID id = fromFile(name);
        // Bukkit.getOfflinePlayer by uuid does not create a name entry, unlike the by-name
        // overload.
        return id == null ? null : Bukkit.getOfflinePlayer(id);
    }

    private static Method lookup() {
        try {
            return Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class);
        } catch (NoSuchMethodException | RuntimeException ignored) {
            // not available on this server
            return null;
        }
    }
}
