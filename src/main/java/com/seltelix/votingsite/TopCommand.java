/*
 * Answers a leaderboard command by asking the API for the top voters and printing them to the
 * sender. onCommand checks the API setup and the limit, then leaves the printing to the fetch
 * callback, so it returns true before any rows arrive. render fills the header and footer from the
 * current month and the server total, and each row from a configurable template.
 */
package com.seltelix.votingsite;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /seltelix top [limit] - show the vote leaderboard straight from the API.
 */
public final class TopCommand implements CommandExecutor {

    private final VotingSitePlugin plugin;

    public TopCommand(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.api().isConfigured()) {
            sender.sendMessage(plugin.msg("no-api"));
            return true;
        }

        // The default is 10, and an argument is clamped to 1..50: "0" gives 1, "200" gives 50, and
        // a non-number leaves 10.
        int limit = 10;
        if (args.length > 0) {
            try { limit = Math.min(50, Math.max(1, Integer.parseInt(args[0]))); }
            catch (NumberFormatException ignored) { }
        }

        plugin.api().fetchTop(limit, (top, error) -> {
            if (error != null) {
                sender.sendMessage(plugin.msg("api-error"));
                if (plugin.debug()) plugin.getLogger().warning("/votes failed: " + error);
                return;
            }
            render(sender, top);
        });
        return true;
    }

    private void render(CommandSender sender, List<VoteApiClient.TopEntry> top) {
        if (top.isEmpty()) {
            sender.sendMessage(plugin.msg("top-empty"));
            return;
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("month", YearMonth.now().toString());
        ph.put("total", String.valueOf(plugin.queue().serverTotal()));

        String header = plugin.msg("top-header", ph);
        // An empty header or footer message is skipped rather than sent as a blank line.
        if (!header.isEmpty()) sender.sendMessage(header);

        String template = plugin.getConfig().getString("messages.top-entry",
                " &8#&7%rank% &f%player% &8- &b%votes%");
        for (int i = 0; i < top.size(); i++) {
            VoteApiClient.TopEntry entry = top.get(i);
            // Rank is the list position plus one, so the API's order decides the ranking, and
            // %prefix% is blanked.
            String line = template.replace("%prefix%", "")
                    .replace("%rank%", String.valueOf(i + 1))
                    .replace("%player%", entry.username())
                    .replace("%votes%", String.valueOf(entry.votes()));
            sender.sendMessage(VotingSitePlugin.color(line));
        }

        String footer = plugin.msg("top-footer", ph);
        if (!footer.isEmpty()) sender.sendMessage(footer);
    }
}
