/*
 * Handles the administration command by switching on its first argument, matched
 * case-insensitively. reload checks the votingsite.reload permission here before reloading.
 * testvote feeds a simulated vote through the same rewards handler as real votes. referral asks
 * the website to claim a player's referral, poll starts a check for unclaimed votes, and status
 * prints local counters and then the website listing. Tab completion offers subcommands, online
 * player names and site names, depending on which argument is being typed.
 */
package com.seltelix.votingsite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Administration command: reload, testvote, referral, poll and status. */
public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Matched against the lowercased first argument by prefix, so completions come out in this
     * order.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "testvote", "referral", "poll", "status");
    /**
     * Appended after "/" plus the label the sender typed, so the help shows whichever alias they
     * used.
     */
    private static final String USAGE = " <reload|testvote <player> [site]|referral <player>|poll|status>";

    private final VotingSitePlugin plugin;

    public AdminCommand(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path through this method returns true, including usage and deny, so Bukkit never
        // prints its own usage text for the command.
        if (args.length == 0) {
            return usage(sender, "/" + label + USAGE);
        }
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                if (!sender.hasPermission("votingsite.reload")) return deny(sender);
                plugin.reload();
                sender.sendMessage(plugin.msg("reloaded"));
            }
            case "testvote" -> {
                // The player name is not checked against online players, so an offline name is
                // passed to handleVote unchanged.
                if (args.length < 2) return usage(sender, "/" + label + " testvote <player> [site]");
                String player = args[1];
                // Without a site argument the vote is credited to the configured site name,
                // defaulting to "SelteLix".
                String service = plugin.getConfig().getString("site.name", "SelteLix");
                if (args.length >= 3) {
                    // Accepts either a site's name or its service, ignoring case; see findSite.
                    VoteSites.Site site = findSite(args[2]);
                    if (site == null) {
                        sender.sendMessage(VotingSitePlugin.color("&cNo site named &f" + args[2] + "&c under vote-sites."));
                        return true;
                    }
                    // The vote is credited to the site's service string, not its display name,
                    // even when the sender typed the name.
                    service = site.service();
                }
                plugin.rewards().handleVote(player, service);
                Map<String, String> ph = new HashMap<>();
                ph.put("player", player);
                sender.sendMessage(plugin.msg("testvote-sent", ph));
            }
            case "referral" -> {
                if (args.length < 2) return usage(sender, "/" + label + " referral <player>");
                // The sender is passed to claimReferral, while the join path passes null, and no
                // address is given here.
                sender.sendMessage(VotingSitePlugin.color("&7Asking the site about &f" + args[1] + "&7… (this consumes the referral)"));
                plugin.rewards().claimReferral(args[1], null, sender);
            }
            case "poll" -> {
                // Polling needs the website API, so without it only the no-api message is sent.
                if (!plugin.api().isConfigured()) {
                    sender.sendMessage(plugin.msg("no-api"));
                    return true;
                }
                plugin.pollVotes();
                sender.sendMessage(VotingSitePlugin.color("&aPolling the website for unclaimed votes…"));
            }
            case "status" -> status(sender);
            // Unknown subcommands show the full usage and still return true below.
            default -> usage(sender, "/" + label + USAGE);
        }
        return true;
    }

    /**
     * The local lines are sent at once. The website line arrives later through the callback, after
     * every other line, and only when the API is configured.
     */
    private void status(CommandSender sender) {
        sender.sendMessage(VotingSitePlugin.color("&8&m------&r &bVotingSite &8&m------"));
        sender.sendMessage(VotingSitePlugin.color("&7Mode: &f" + plugin.mode()));
        sender.sendMessage(VotingSitePlugin.color("&7API configured: &f" + plugin.api().isConfigured()));
        sender.sendMessage(VotingSitePlugin.color("&7Votes delivered: &f" + plugin.queue().serverTotal()));
        // Prints the party count over the threshold, for example "12/50" when vote-party.threshold
        // is unset.
        sender.sendMessage(VotingSitePlugin.color("&7Vote party: &f" + plugin.queue().party() + "&7/&f"
                + plugin.getConfig().getInt("vote-party.threshold", 50)));
        sender.sendMessage(VotingSitePlugin.color("&7Votifier: &f" + plugin.votifierStatus()));

        // The configured vote sites, and Votifier services that matched none of them.
        List<String> names = plugin.voteSites().all().stream().map(VoteSites.Site::name).toList();
        // Prints "none" rather than an empty string when no vote sites are configured.
        sender.sendMessage(VotingSitePlugin.color("&7Other vote sites: &f" + (names.isEmpty() ? "none" : String.join(", ", names))));
        // The join separator resets the colour around each comma, so every service name shows in
        // yellow and each comma in gray.
        List<String> unmatched = plugin.voteSites().unmatched();
        if (!unmatched.isEmpty()) {
            sender.sendMessage(VotingSitePlugin.color("&7Votifier votes from unlisted services: &e"
                    + String.join("&7, &e", unmatched)));
        }
        if (!plugin.api().isConfigured()) return;
        // The callback receives either an error, which is reported, or the server object.
        plugin.api().fetchServer((server, error) -> {
            if (error != null) {
                sender.sendMessage(VotingSitePlugin.color("&cSite unreachable: &7" + error));
                return;
            }
            // Missing fields fall back to "?" and 0, so a response without a rank reads "rank #0".
            sender.sendMessage(VotingSitePlugin.color("&7Listed as: &f" + Json.string(server, "name", "?")
                    + " &8(&7rank &f#" + Json.number(server, "rank", 0L) + "&8, &f"
                    + Json.number(server, "votes_month", 0L) + " &7votes this month&8)"));
        });
    }

    /**
     * Returns the first configured site whose name or service equals the argument, ignoring case,
     * or null if none does.
     */
    private VoteSites.Site findSite(String name) {
        for (VoteSites.Site site : plugin.voteSites().all()) {
            if (site.name().equalsIgnoreCase(name) || site.service().equalsIgnoreCase(name)) return site;
        }
        return null;
    }

    /**
     * Wraps the usage line in the "unknown-usage" message under the placeholder "usage".
     */
    private boolean usage(CommandSender sender, String usage) {
        Map<String, String> ph = new HashMap<>();
        ph.put("usage", usage);
        sender.sendMessage(plugin.msg("unknown-usage", ph));
        return true;
    }

    private boolean deny(CommandSender sender) {
        sender.sendMessage(VotingSitePlugin.color("&cYou do not have permission to do that."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Prefix match on the first argument, so "st" gives "status".
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase())) out.add(sub);
            }
            return out;
        }
        // Suggests only site names here, although findSite also accepts service strings.
        if (args.length == 3 && args[0].equalsIgnoreCase("testvote")) {
            return plugin.voteSites().all().stream().map(VoteSites.Site::name)
                    .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase())).toList();
        }
        // The second argument of testvote and referral completes from online player names.
        if (args.length == 2 && (args[0].equalsIgnoreCase("testvote")
                || args[0].equalsIgnoreCase("referral"))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).toList();
        }
        // An empty list means no suggestions are offered for any other position.
        return List.of();
    }
}
