package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.TaskHandle;
import com.seltelix.votingsite.Tasks;
import com.seltelix.votingsite.VotingSitePlugin;
import com.seltelix.votingsite.config.PropertiesFileEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The explorer's take-you-there action.
 *
 * <p>{@code Player.transfer(String, int)} only exists on 1.20.5+ servers, so it is
 * looked up reflectively and {@link #apiSupported()} reports whether it was found.
 * When a transfer cannot happen, the player gets the server's address (or a
 * browser link, or a Realms invite) as a click-to-copy line instead.
 */
public final class TransferService {

    /** Protocol version of Minecraft 1.20.5, the first client that can be transferred. */
    public static final int MIN_PROTOCOL = 766;

    /** {@code Player.transfer(String, int)}. Null when this server does not have it. */
    private static final Method TRANSFER = lookup(Player.class, "transfer", String.class, int.class);

    /** {@code Player.getProtocolVersion()}. Null when this server does not have it. */
    private static final Method PROTOCOL = lookup(Player.class, "getProtocolVersion");

    /** The running (warm-up) transfers, keyed by player, so a second click cannot double up. */
    private final Map<UUID, TaskHandle> pending = new ConcurrentHashMap<UUID, TaskHandle>();

    private final VotingSitePlugin plugin;
    private final ExplorerConfig config;
    /**
     * Whether THIS server's {@code server.properties} has {@code accepts-transfers=true}.
     * Null until {@link #refreshAcceptsTransfers()} has read it, or when it could not be read.
     */
    private volatile Boolean acceptsTransfers;
    private boolean loggedUnsupported;

    public TransferService(VotingSitePlugin plugin, ExplorerConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** True when this server's API can transfer anyone at all. */
    public boolean apiSupported() {
        return TRANSFER != null;
    }

    /**
     * Whether OUR server accepts incoming transfers, or null if that has not been
     * established.
     */
    public Boolean acceptsTransfers() {
        return acceptsTransfers;
    }

    /**
     * Reads {@code accepts-transfers} from the first readable server.properties among
     * the candidate locations, off the main thread, and turns it on if transfers are
     * enabled in the config. A file without the key counts as false.
     */
    public void refreshAcceptsTransfers() {
        if (!plugin.isEnabled()) {
            return;
        }
        Tasks.async(plugin, () -> {
            Boolean parsed = null;
            File propertiesFile = null;
            for (File candidate : candidates()) {
                if (candidate == null || !candidate.isFile() || !candidate.canRead()) {
                    continue;
                }
                try (InputStream in = new FileInputStream(candidate)) {
                    Properties properties = new Properties();
                    properties.load(in);
                    String raw = properties.getProperty("accepts-transfers");
                    // A present key is parsed with Boolean.valueOf, so anything but a
                    // case-insensitive "true" (for example "yes" or "1") reads as false. An absent
                    // key is also false, which still lets the auto-enable below write the key.
                    parsed = raw != null ? Boolean.valueOf(raw.trim()) : Boolean.FALSE;
                    propertiesFile = candidate;
                    // Only the first readable, loadable file counts; later candidates are never
                    // consulted, even if they hold a different value.
                    break;
                } catch (Exception ignored) {
                    // This file was not it, or not readable - try the next place we know about.
                }
            }

            // Published before the null check, so a failed read also resets any earlier value to
            // null and callers see "not established" rather than a stale answer.
            acceptsTransfers = parsed;
            if (parsed == null) {
                plugin.getLogger().info(
                        "Could not read server.properties - 'accepts_transfers' will be left out of telemetry.");
                return;
            }
            // Runs on the async thread, so the file rewrite and its log lines never block the main
            // thread.
            maybeAutoEnableAcceptsTransfers(propertiesFile, parsed);
        });
    }

    /**
     * When transfers are enabled in the config but server.properties does not accept
     * them, sets {@code accepts-transfers=true} in that file and warns that it only
     * takes effect after a restart.
     */
    private void maybeAutoEnableAcceptsTransfers(File file, boolean currentValue) {
        if (!config.transferEnabled()) {
            // They turned the whole feature off - do not quietly rewrite their
            // server.properties underneath them.
            return;
        }
        if (currentValue) {
            if (plugin.debug()) {
                plugin.getLogger().info("server.properties already has accepts-transfers=true"
                        + " - this server is a valid transfer target.");
            }
            return;
        }
        // Unreachable with the current caller, since a non-null parse always comes with the file
        // it came from; kept as a guard for other callers.
        if (file == null) {
            return;
        }

        try {
            // Only a real change is announced, so a second refresh before the restart, where the
            // file already says true, does not repeat the banner.
            boolean changed = PropertiesFileEditor.setProperty(file, "accepts-transfers", "true");
            if (changed) {
                logAcceptsTransfersAutoEnabled(file);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not auto-enable accepts-transfers in "
                    + file.getAbsolutePath() + ": " + ex.getClass().getSimpleName()
                    + ": " + ex.getMessage());
        }
    }

    private void logAcceptsTransfersAutoEnabled(File file) {
        java.util.logging.Logger log = plugin.getLogger();
        log.warning("============================================================");
        log.warning(" VotingSite: transfer.enabled is true in explorer.yml, but");
        log.warning(" this server's server.properties did not accept incoming");
        log.warning(" transfers from other servers' menus (accepts-transfers).");
        log.warning(" ");
        log.warning(" It has been set automatically:");
        log.warning("     accepts-transfers=true");
        log.warning("     (" + file.getAbsolutePath() + ")");
        log.warning(" ");
        log.warning(" THIS IS NOT LIVE YET. Vanilla Minecraft reads that setting");
        log.warning(" once, at server startup, before any plugin runs - there is");
        log.warning(" no hot-reload for it. RESTART THIS SERVER for it to take");
        log.warning(" effect. Until then, players sent here by another server's");
        log.warning(" transfer menu will bounce straight back.");
        log.warning("============================================================");
    }

    /** Every server.properties this server could plausibly have, most-likely first. */
    private File[] candidates() {
        File worldContainer = null;
        try {
            worldContainer = org.bukkit.Bukkit.getWorldContainer();
        } catch (Throwable ignored) {
            // An old/stripped Bukkit. The other two candidates still work.
        }

        // Order matters: the world container is the most likely home of server.properties, then
        // the working directory as a relative path, then user.dir. A null entry is skipped by the
        // reader, so a failed world-container lookup costs nothing.
        return new File[] {
                worldContainer == null ? null : new File(worldContainer, "server.properties"),
                new File("server.properties"),
                new File(System.getProperty("user.dir", "."), "server.properties")
        };
    }

    /** The player's protocol version, or -1 if this server cannot say. */
    public int protocolOf(Player player) {
        if (PROTOCOL == null) {
            return -1;
        }
        try {
            Object value = PROTOCOL.invoke(player);
            return value instanceof Number ? ((Number) value).intValue() : -1;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Whether the player's client is new enough. An unknown version counts as new
     * enough.
     */
    public boolean clientSupports(Player player) {
        int protocol = protocolOf(player);
        // A negative result means "unknown", not "old": a server without getProtocolVersion must
        // not block every player. 766 itself is allowed.
        return protocol < 0 || protocol >= MIN_PROTOCOL;
    }

    // ----- Availability --------------------------------------------------------

    /**
     * The reason a transfer cannot happen, or null if it can.
     */
    public String unavailableReason(Player player, ServerEntry entry) {
        // The order sets which reason the player sees: entry kinds that can never be transferred
        // come first, then server-wide switches, then the target's own settings, and the
        // per-player checks last.
        if (entry.isRealm()) {
            return "Realms are joined from your client, not by address";
        }
        if (entry.isBedrockOnly()) {
            return "that is a Bedrock server - a Java client cannot connect to it at all";
        }
        if (entry.isBrowserOnly()) {
            return "that server is played in a web browser, not from this client";
        }
        if (!config.transferEnabled()) {
            return "your own server has transfers switched off";
        }
        if (!apiSupported()) {
            return "this server runs an older Minecraft than 1.20.5";
        }
        if (!entry.transferable(config.transferRequireListingOptIn())) {
            return "that server has not opted in to transfers";
        }
        if (blocked(entry.transferHost())) {
            return "that address is blocked by this server's config";
        }
        if (!player.hasPermission("votingsite.explorer.transfer")) {
            return "you do not have permission to transfer";
        }
        if (!clientSupports(player)) {
            return "your client is older than 1.20.5";
        }
        if (!config.transferAllowWithInventory() && !player.getInventory().isEmpty()) {
            return "you are carrying items - empty your inventory first";
        }
        return null;
    }

    /**
     * Sends the player to the server after the configured warm-up. Realms and
     * browser-played servers get their invite or link instead; when the transfer
     * is unavailable, the player gets the reason and the address.
     */
    public void transfer(Player player, ServerEntry entry) {
        if (entry.isRealm()) {
            sendRealmInvite(player, entry);
            return;
        }
        if (entry.isBrowserOnly()) {
            sendBrowserLink(player, entry);
            return;
        }

        String reason = unavailableReason(player, entry);
        if (reason != null) {
            player.sendMessage(config.msgOr("transfer-unavailable",
                    "%prefix%&cCannot transfer you to &f%server%&c: &7%reason%&c.",
                    "server", entry.name(), "reason", reason));
            sendAddress(player, entry);
            return;
        }

        UUID id = player.getUniqueId();
        // Any earlier warm-up for this player is dropped first, so a second click restarts the
        // countdown instead of queueing a second transfer.
        cancel(id);

        int warmup = config.transferWarmupSeconds();
        player.sendMessage(config.msgOr("transfer-starting",
                "%prefix%&7Sending you to &b%server% &7in &b%seconds%s&7…",
                "server", entry.name(), "seconds", String.valueOf(warmup)));

        // Assumes Tasks.playerLater may return null when it cannot schedule; such a task is then
        // simply not tracked. The second callback clears the map entry when the scheduled task is
        // retired without running.
        TaskHandle task = Tasks.playerLater(plugin, player, () -> {
            // The entry is removed before the online check, so a player who logged off during the
            // warm-up leaves nothing behind in the map.
            pending.remove(id);
            if (!player.isOnline()) {
                return;
            }
            doTransfer(player, entry);
        }, () -> pending.remove(id), Math.max(0, warmup) * 20L);

        if (task != null) {
            pending.put(id, task);
        }
    }

    /** Cancels a player's warm-up in progress. */
    public void cancel(UUID playerId) {
        TaskHandle task = pending.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    /** Cancels every warm-up. */
    public void cancelAll() {
        // pending is a ConcurrentHashMap, so removing entries through cancel while iterating its
        // key set does not throw.
        for (UUID playerId : pending.keySet()) {
            cancel(playerId);
        }
    }

    // ----- Transfer -----------------------------------------------------------------

    private void doTransfer(Player player, ServerEntry entry) {
        try {
            // TRANSFER is non-null here only because unavailableReason checked apiSupported before
            // the warm-up was scheduled.
            TRANSFER.invoke(player, entry.transferHost(), entry.transferPort());

            if (config.transferLog()) {
                plugin.getLogger().info(player.getName() + " transferred to " + entry.name()
                        + " (" + entry.transferHost() + ":" + entry.transferPort() + ")");
            }
        } catch (Throwable ex) {
            // Method.invoke wraps whatever the target throws in InvocationTargetException, so the
            // cause is unwrapped to log the real error; exceptions thrown directly keep their own
            // class.
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            plugin.getLogger().warning("Transfer of " + player.getName() + " to " + entry.name()
                    + " failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            player.sendMessage(config.msgOr("transfer-failed",
                    "%prefix%&cThe transfer did not go through. Here is the address instead:",
                    "server", entry.name()));
            sendAddress(player, entry);
        }
    }

    // ----- Click-to-copy -----------------------------------------------------------

    /**
     * Sends the server's address on one clickable line. Clicking COPIES it. Realms
     * and browser-played servers get their invite or link instead.
     */
    public void sendAddress(Player player, ServerEntry entry) {
        // A Realm without an invite link goes on to its (empty) address, so the two never call in a loop.
        if (entry.isRealm() && !entry.realmLink().isEmpty()) {
            sendRealmInvite(player, entry);
            return;
        }
        if (entry.isBrowserOnly()) {
            sendBrowserLink(player, entry);
            return;
        }

        String address = entry.preferredAddress();
        // preferredAddress is assumed non-null: an empty string means the listing gave no address,
        // and it stops before a blank copy line is sent.
        if (address.isEmpty()) {
            player.sendMessage(config.msgOr("address-unknown",
                    "%prefix%&7The site did not give an address for &b%server%&7.",
                    "server", entry.name()));
            return;
        }

        String line = config.msgOr("address-copy",
                "%prefix%&7%server%&8: &b%address% &8(&7click to copy&8)",
                "server", entry.name(), "address", address);

        // The fallback repeats the same text, so the player always gets exactly one line whether
        // or not click events work.
        if (!sendCopyable(player, line, address, "Click to copy " + address)) {
            // Bukkit cannot send click events at all (no bungee chat API on it).
            // The plain line is still a line the player can read and type.
            player.sendMessage(line);
        }

        // The Bedrock note comes after the address so the player still gets something to copy even
        // though a Java client cannot use it.
        if (entry.isBedrockOnly()) {
            player.sendMessage(config.msgOr("bedrock-note",
                    "%prefix%&8That is a Bedrock server - use this address on a phone, "
                            + "console or the Windows edition. Your Java client cannot connect to it."));
        }
    }

    /**
     * Sends a browser-played server's link (its website, else its listing URL) as
     * a click-to-copy line.
     */
    public void sendBrowserLink(Player player, ServerEntry entry) {
        // An empty website falls back to the listing URL; only when both are empty does the player
        // get the "no link" message.
        String link = entry.website().isEmpty() ? entry.url() : entry.website();
        if (link.isEmpty()) {
            player.sendMessage(config.msgOr("browser-unknown",
                    "%prefix%&7%server% is played in a web browser, but the site gave no link for it.",
                    "server", entry.name()));
            return;
        }

        String line = config.msgOr("browser-link",
                "%prefix%&7%server% is played in a &ebrowser&7: &b%link% &8(&7click to copy&8)",
                "server", entry.name(), "link", link);
        if (!sendCopyable(player, line, link, "Click to copy " + link)) {
            // No click events under Bukkit; the plain line is still a link a
            // player can read and open.
            player.sendMessage(line);
        }

        player.sendMessage(config.msgOr("browser-note",
                "%prefix%&8Open that in your own browser. There is nothing to connect to from "
                        + "here, and this server does not host or proxy anybody's web client."));
    }

    /**
     * A Realm has no address to transfer to - it has an invitation link, so this
     * sends that as a click-to-copy line. Without a link, falls back to the address.
     */
    public void sendRealmInvite(Player player, ServerEntry entry) {
        String link = entry.realmLink();
        if (link.isEmpty()) {
            // sendAddress hands a Realm back here only when it has a link. Keep the checks in both
            // methods in step.
            sendAddress(player, entry);
            return;
        }

        String line = config.msgOr("realm-invite",
                "%prefix%&7%server% is a &dRealm&7. Invite: &b%link% &8(&7click to copy&8)",
                "server", entry.name(), "link", link);
        if (!sendCopyable(player, line, link, "Click to copy the Realms invite")) {
            player.sendMessage(line);
        }

        player.sendMessage(config.msgOr("realm-note",
                "%prefix%&8Realms invites open in your client - paste the link into your browser "
                        + "or accept it from the Realms screen. There is nothing to connect to by IP."));
    }

    /**
     * Sends a line whose whole text is one click-to-copy, via {@code net.md_5.bungee}.
     * Returns false when that fails (for example, the API is not on this server):
     * the caller then sends the same text with no click.
     */
    private boolean sendCopyable(Player player, String line, String payload, String hover) {
        try {
            return sendBungeeComponent(player, line, payload, hover);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the click-to-copy component with a hover text and sends it through
     * {@code player.spigot()}. Kept in its own method so a missing bungee chat API
     * surfaces as a {@code Throwable} that {@link #sendCopyable} catches.
     */
    private static boolean sendBungeeComponent(Player player, String line,
                                               String payload, String hover) {
        net.md_5.bungee.api.chat.TextComponent component =
                new net.md_5.bungee.api.chat.TextComponent(
                        net.md_5.bungee.api.chat.TextComponent.fromLegacyText(line));
        component.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                net.md_5.bungee.api.chat.ClickEvent.Action.COPY_TO_CLIPBOARD, payload));
        component.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.hover.content.Content[] {
                        new net.md_5.bungee.api.chat.hover.content.Text(
                                net.md_5.bungee.api.chat.TextComponent.fromLegacyText(
                                        VotingSitePlugin.color("&7" + hover)))
                }));

        player.spigot().sendMessage(component);
        return true;
    }

    // ----- Helpers --------------------------------------------------------------------

    private boolean blocked(String host) {
        String needle = host.toLowerCase(Locale.ROOT);
        for (String blockedHost : config.transferBlockedHosts()) {
            // A match is either the exact host or any subdomain: blocking "example.net" also
            // blocks "play.example.net" but not "badexample.net". ExplorerConfig lower-cases the
            // blocked entries.
            if (needle.equals(blockedHost) || needle.endsWith("." + blockedHost)) {
                return true;
            }
        }
        return false;
    }

    /** Said once, so an admin who expected the button knows why it is absent. */
    public void logCapability() {
        // There is no synchronisation; the flag only keeps a repeat call on the same thread from
        // logging twice.
        if (loggedUnsupported) {
            return;
        }
        // Set before checking, so nothing is logged on a later call even if the config changes to
        // switched-off after a first call where everything was on.
        loggedUnsupported = true;
        if (!apiSupported()) {
            plugin.getLogger().info("Player#transfer is not available on this server (needs a 1.20.5+ server). "
                    + "The browser will show click-to-copy addresses instead.");
        } else if (!config.transferEnabled()) {
            plugin.getLogger().info("Transfers are supported by this server build but switched off in "
                    + "explorer.yml (transfer.enabled).");
        }
    }

    private static Method lookup(Class<?> owner, String name, Class<?>... parameters) {
        try {
            // getMethod finds public methods only, including inherited ones; a missing method
            // yields null, which is the "unsupported" signal used throughout.
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException | RuntimeException ignored) {
            return null;
        }
    }
}
