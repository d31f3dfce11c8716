// The stand-in's PlaceholderAPI: keeps registered expansions and fills %identifier_params% placeholders with them.
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderApiPlugin extends CompanionPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    PlaceholderApiPlugin(StandInServer server) {
        super(server, "PlaceholderAPI");
    }

    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (!enabled || expansions.putIfAbsent(id, expansion) != null) return false;
        getLogger().info("Successfully registered internal expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Fills each %identifier_params% a registered expansion answers; the rest stay as typed. */
    String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
