/*
 * Handles the browser command. reload and status are admin subcommands, matched case-insensitively
 * on the first argument. Any other input from a player opens an ExplorerMenu after the enabled,
 * site-configured and reopen-cooldown checks, with the arguments used as search keywords. status
 * gathers settings from the config, the API and the transfer service and prints them as colored
 * lines. Tab completion offers the two subcommands to admins only.
 */
package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.VotingSitePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The server browser command: {@code reload}, {@code status}, or any other arguments as search
 * keywords for the menu.
 */
public final class ExplorerCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("reload", "status");

    private final VotingSitePlugin plugin;
    private final ExplorerConfig config;
    private final ExplorerApi api;
    private final TransferService transfers;
    private final TelemetryService telemetry;
    /**
     * Last menu-open time per player in milliseconds, read and written only while the open
     * cooldown is above 0.
     */
    private final Map<UUID, Long> lastOpen = new ConcurrentHashMap<>();

    public ExplorerCommand(VotingSitePlugin plugin, ExplorerConfig config, ExplorerApi api,
                           TransferService transfers, TelemetryService telemetry) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
        this.transfers = transfers;
        this.telemetry = telemetry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("votingsite.explorer.admin")) return deny(sender);
            // The config is reloaded before the cache is cleared and the services are refreshed,
            // so they read the new values.
            config.reload();
            api.clearCache();
            transfers.refreshAcceptsTransfers();
            telemetry.start();
            sender.sendMessage(config.msgOr("reloaded", "%prefix%&aexplorer.yml reloaded."));
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            if (!sender.hasPermission("votingsite.explorer.admin")) return deny(sender);
            status(sender);
            return true;
        }

        if (sender instanceof Player player) {
            if (!config.browserEnabled()) {
                player.sendMessage(config.msgOr("browser-disabled",
                        "%prefix%&7The server browser is switched off on this server."));
                return true;
            }
            if (!api.canBrowse()) {
                player.sendMessage(plugin.msg("no-api"));
                return true;
            }
            int cooldown = config.openCooldownSeconds();
            if (cooldown > 0) {
                long now = System.currentTimeMillis();
                Long previous = lastOpen.get(player.getUniqueId());
                // With a cooldown of 3 and a previous open at t, a retry at t + 2000 is refused
                // and one at t + 3000 goes through; a refused attempt does not move the stored
                // time.
                if (previous != null && now - previous < cooldown * 1000L) {
                    player.sendMessage(config.msgOr("open-cooldown",
                            "%prefix%&7Give it a second before reopening the browser."));
                    return true;
                }
                lastOpen.put(player.getUniqueId(), now);
            }
            ExplorerMenu menu = new ExplorerMenu(plugin, config, api, transfers, player);
            // Arguments are joined with single spaces, so ["survival", "pvp"] becomes the keywords
            // "survival pvp"; a first argument of reload or status never reaches this point.
            if (args.length > 0) menu.filter().keywords(String.join(" ", args));
            menu.open(player);
            return true;
        }

        // Senders that aren't players and give no subcommand only get the player-only message.
        sender.sendMessage(plugin.msg("player-only"));
        return true;
    }

    /** Diagnostic overview of the browser, transfers and reporting settings. */
    private void status(CommandSender sender) {
        sender.sendMessage(VotingSitePlugin.color("&8&m------&r &bServer browser &8&m------"));
        sender.sendMessage(VotingSitePlugin.color("&7Browser: &f" + (config.browserEnabled() ? "on" : "off")
                + " &8(cache " + config.cacheSeconds() + "s)"));
        sender.sendMessage(VotingSitePlugin.color("&7Site reachable for browsing: &f" + api.canBrowse()));
        sender.sendMessage(VotingSitePlugin.color("&7API key set: &f" + api.canAuthenticate()));
        sender.sendMessage(VotingSitePlugin.color("&7Saved searches: &f"
                + (config.savedSearches() ? "on" : "off") + " &8(needs an API key)&7, vote cooldowns: &f"
                + (config.showVoteCooldowns() ? "on" : "off")));
        sender.sendMessage(VotingSitePlugin.color("&7Transfers out: &f"
                + (config.transferEnabled() ? "enabled" : "disabled")
                + " &8(Player#transfer " + (transfers.apiSupported() ? "available" : "MISSING - needs a 1.20.5+ server") + ")"));
        // Show both transfer switches side by side.
        sender.sendMessage(VotingSitePlugin.color("&8  explorer.yml transfer.enabled: &f"
                + config.raw().getBoolean("transfer.enabled", false)
                + "&8, config.yml explorer.allow-transfers: &f"
                + plugin.getConfig().getBoolean("explorer.allow-transfers", true)));
        sender.sendMessage(VotingSitePlugin.color("&8  confirm screen: &f" + config.transferConfirm()
                + "&8, warm-up: &f" + config.transferWarmupSeconds() + "s"));

        // null means the transfer service could not read server.properties.
        Boolean accepts = transfers.acceptsTransfers();
        sender.sendMessage(VotingSitePlugin.color("&7accepts-transfers in server.properties: &f"
                + (accepts == null ? "unknown (server.properties not readable)" : accepts.toString())));
        if (sender instanceof Player player) {
            // A negative protocol means it could not be determined, and it is shown as unknown.
            int protocol = transfers.protocolOf(player);
            sender.sendMessage(VotingSitePlugin.color("&7Your protocol: &f"
                    + (protocol < 0 ? "unknown" : String.valueOf(protocol))
                    + " &8(" + TransferService.MIN_PROTOCOL + "+ can be transferred)"));
        }

        sender.sendMessage(VotingSitePlugin.color("&7Reporting: &f"
                + flag("players", config.reportPlayers()) + " "
                + flag("tps", config.reportTps()) + " "
                + flag("baltop", config.reportBaltop()) + " "
                + flag("chat", config.reportChat())));
        // Chat buffer details are printed only while chat reporting is on.
        if (config.reportChat()) {
            sender.sendMessage(VotingSitePlugin.color("&7Chat buffer: &f" + telemetry.bufferedChatLines()
                    + " &7line(s) waiting, 1-in-" + config.chatSampleOneIn() + " sampled, names "
                    + (config.chatIncludeNames() ? "&cincluded" : "&astripped")));
        }
        sender.sendMessage(VotingSitePlugin.color("&7Online players who could be transferred: &f"
                + countTransferable()));
    }

    private long countTransferable() {
        // Returns 0 without looking at players when the transfer API is missing or transfers are
        // disabled; otherwise it counts online players whose client passes clientSupports.
        if (!transfers.apiSupported() || !config.transferEnabled()) return 0;
        return Bukkit.getOnlinePlayers().stream().filter(transfers::clientSupports).count();
    }

    private static String flag(String name, boolean on) {
        // Green for on and dark gray for off, then back to gray so the following text keeps the
        // line's color.
        return (on ? "&a" : "&8") + name + "&7";
    }

    /**
     * Returns true so Bukkit does not also print the command's usage message.
     */
    private boolean deny(CommandSender sender) {
        sender.sendMessage(VotingSitePlugin.color("&cYou do not have permission to do that."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and only for admins; matching is a prefix test on
        // the lower-cased input, so "RE" offers reload.
        if (args.length == 1 && sender.hasPermission("votingsite.explorer.admin")) {
            List<String> out = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(sub);
            }
            return out;
        }
        return List.of();
    }
}
