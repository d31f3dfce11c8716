/*
 * Lists the vote links for the sender, sending each through VoteLink so players get clickable
 * chat. It fills placeholders from the VoteQueue tallies and sends an optional header. It then
 * sends the plugin's own link, each configured vote site and each plain vote-links entry, in that
 * order, falling back to a notice when none was sent. It ends with a footer for players only.
 */
package com.seltelix.votingsite;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /seltelix vote — shows the vote links, clickable where the sender can click them. */
public final class VoteCommand implements CommandExecutor {

    private final VotingSitePlugin plugin;

    public VoteCommand(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A console sender gets an empty name, so tallies are looked up under it and prefill
        // leaves each link unchanged, because "" fails VoteLink's name pattern.
        String name = sender instanceof Player player ? player.getName() : "";
        Map<String, String> ph = new HashMap<>();
        ph.put("player", name);
        ph.put("votes", String.valueOf(plugin.queue().total(name)));
        ph.put("month", String.valueOf(plugin.queue().month(name)));
        ph.put("total", String.valueOf(plugin.queue().serverTotal()));

        String header = plugin.msg("vote-header", ph);
        if (!header.isEmpty()) sender.sendMessage(header);

        boolean sentAny = false;

        // The plugin's own vote link first, prefilled with the player's name.
        String own = VoteLink.prefill(plugin.voteUrl(), name);
        // prefill returns "" for a null or blank vote URL, so an unset URL skips this link without
        // setting sentAny.
        if (!own.isEmpty()) {
            VoteLink.send(plugin, sender,
                plugin.getConfig().getString("messages.vote-click", " &a&l[Click here to vote for us]"),
                own,
                plugin.getConfig().getBoolean("messages.vote-show-url", true));
            sentAny = true;
        }

        // Configured vote-sites next.
        String siteTemplate = plugin.getConfig().getString("messages.vote-site-link", " &8\u2022 &b%site% &8\u00bb &f%link%");
        for (VoteSites.Site site : plugin.voteSites().all()) {
            if (site.url().isBlank()) continue;
            // Site URLs only get %player% replaced; no u parameter is appended to them, unlike the
            // other two groups.
            VoteLink.send(plugin, sender, siteTemplate.replace("%site%", site.name()),
                site.url().replace("%player%", name), false);
            sentAny = true;
        }

        // The admin's plain vote-links last, with the player's name prefilled.
        String template = plugin.getConfig().getString("messages.vote-link", " &8\u2022 &f%link%");
        for (String link : plugin.getConfig().getStringList("vote-links")) {
            if (link == null || link.isBlank()) continue;
            // %player% is substituted before prefill, so a link ending in ?u=%player% already
            // carries u and is left as is, while a link with no query gains ?u=Steve for player
            // Steve.
            String url = VoteLink.prefill(link.replace("%player%", name), name);
            VoteLink.send(plugin, sender, template, url, false);
            sentAny = true;
        }
        if (!sentAny) {
            sender.sendMessage(VotingSitePlugin.color("&7No vote link is available yet. &8(Ask an admin to set site.api-key.)"));
        }

        if (sender instanceof Player) {
            String footer = plugin.msg("vote-footer", ph);
            if (!footer.isEmpty()) sender.sendMessage(footer);
        }
        // Returning true in every case keeps Bukkit from printing the command's usage text.
        return true;
    }
}
