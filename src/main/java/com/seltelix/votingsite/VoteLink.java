package com.seltelix.votingsite;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Vote link rendering: prefills the player's name as the {@code u} query
 * parameter and sends links as clickable chat where possible.
 */
public final class VoteLink {

    /**
     * Static helpers only; not instantiable.
     */
    private VoteLink() {}

    /** Minecraft-style names: 3 to 16 letters, digits or underscores. */
    static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    /**
     * @return the link with the player's name filled in, or the link unchanged
     *         when the name is unusable or the link already has a {@code u} parameter;
     *         an empty string for a missing link.
     */
    public static String prefill(String url, String name) {
        if (url == null || url.isBlank()) return "";
        String trimmed = url.trim();
        // Names outside 3–16 letters, digits or underscores, including the console's empty name,
        // leave the link unprefilled.
        if (name == null || !VALID_NAME.matcher(name).matches()) return trimmed;
        // Lower-cased only for this check, so "?U=" also counts as an existing u parameter.
        if (trimmed.toLowerCase(Locale.ROOT).matches(".*[?&]u=.*")) return trimmed;

        return trimmed + (trimmed.indexOf('?') >= 0 ? "&" : "?")
            + "u=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /** Sends one link, clickable when the sender is a player whose server supports it. */
    public static void send(VotingSitePlugin plugin, CommandSender sender, String label, String url, boolean showRaw) {
        if (url == null || url.isBlank()) return;
        // The label is coloured before the URL goes in, so an "&" in its query stays as written.
        String coloured = VotingSitePlugin.color(label).replace("%link%", url);

        // When the clickable send fails, the plain branch runs instead, so the player still gets
        // the line.
        if (sender instanceof Player player && sendClickable(player, coloured, url)) {
            if (showRaw) sender.sendMessage(VotingSitePlugin.color("  &8") + url);
        } else {
            sender.sendMessage(coloured);
            // Make sure the URL itself is visible when the label leaves it out.
            if (!coloured.contains(url)) sender.sendMessage(VotingSitePlugin.color("  &b") + url);
        }
    }

    private static boolean sendClickable(Player player, String line, String url) {
        try {
            return sendComponent(player, line, url);
        } catch (Throwable t) {
            // No bungee-chat API on this server: fall back to plain chat.
            return false;
        }
    }

    // Kept separate so a missing bungee-chat API surfaces inside sendClickable's catch.
    private static boolean sendComponent(Player player, String line, String url) {
        // Legacy colour codes in the line are turned into components so the colours survive.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(line));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        component.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new Text(TextComponent.fromLegacyText(
                VotingSitePlugin.color("&7Opens &f") + url + VotingSitePlugin.color("&7 in your browser")))));
        player.spigot().sendMessage(component);
        return true;
    }
}
