// The stand-in server's usercache.json: every player who joined, by name and uuid, as a server keeps it.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class UserCache {
    private static final DateTimeFormatter EXPIRES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

    /** One line of usercache.json; field names as the file has them. */
    static final class Entry {
        String name;
        String uuid;
        String expiresOn;
    }

    private final Path file;
    private final List<Entry> entries = new ArrayList<>();

    UserCache(Path file) {
        this.file = file;
        try {
            List<Entry> read = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), new TypeToken<List<Entry>>() { }.getType());
            if (read != null) {
                for (Entry entry : read) if (entry != null && entry.name != null && uuidOf(entry) != null) entries.add(entry);
            }
        } catch (IOException | JsonParseException ignored) {
            // No cache yet, or an unreadable one: start empty, as a server does.
        }
    }

    private static UUID uuidOf(Entry entry) {
        try {
            return UUID.fromString(entry.uuid);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    synchronized Entry find(String name) {
        for (Entry entry : entries) if (entry.name.equalsIgnoreCase(name)) return entry;
        return null;
    }

    synchronized Entry find(UUID uuid) {
        for (Entry entry : entries) if (uuid.equals(uuidOf(entry))) return entry;
        return null;
    }

    /** Records a join: the newest entry first, expiring a month later. */
    synchronized void remember(String name, UUID uuid) {
        entries.removeIf(entry -> entry.name.equalsIgnoreCase(name) || uuid.equals(uuidOf(entry)));
        Entry entry = new Entry();
        entry.name = name;
        entry.uuid = uuid.toString();
        entry.expiresOn = ZonedDateTime.now().plusMonths(1).format(EXPIRES);
        entries.add(0, entry);
        try {
            // Each join rewrites the whole list with no limit on its length, whereas a vanilla
            // server writes only its 1000 most recently used entries to usercache.json.
            Files.writeString(file, new Gson().toJson(entries), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not write " + file, ex);
        }
    }

    synchronized List<OfflinePlayer> all(StandInServer server) {
        List<OfflinePlayer> out = new ArrayList<>();
        for (Entry entry : entries) out.add(new Known(server, entry.name, uuidOf(entry), true));
        return out;
    }

    OfflinePlayer player(StandInServer server, Entry entry) {
        return new Known(server, entry.name, uuidOf(entry), true);
    }

    /** A player the server knows of, online or not. */
    record Known(StandInServer server, String name, UUID uuid, boolean played) implements OfflinePlayer {
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public boolean hasPlayedBefore() { return played; }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public Player getPlayer() { return server.getPlayer(uuid); }
    }
}
