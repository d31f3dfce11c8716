/*
 * Lets an operator send a claim code to the website. The checks run in a fixed order: the sender
 * must be a player, a non-blank code must be given, the player must be an operator, and the API
 * must be configured. Only then is the trimmed code reported, and the result callback sends the
 * sender either a success message or the error.
 */
package com.seltelix.votingsite;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /... claim &lt;code&gt; — an operator reports a claim code to the website. */
public final class ClaimCommand implements CommandExecutor {

    private final VotingSitePlugin plugin;

    public ClaimCommand(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console is turned away before the arguments are checked, so it never sees the usage
        // line.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.msg("player-only"));
            return true;
        }
        // An argument made only of spaces counts as missing.
        if (args.length < 1 || args[0].isBlank()) {
            return usage(sender, "/" + label + " claim <code>");
        }
        // Only operators may claim.
        if (!player.isOp()) {
            sender.sendMessage(plugin.msg("claim-not-op"));
            return true;
        }
        if (!plugin.api().isConfigured()) {
            sender.sendMessage(plugin.msg("no-api"));
            return true;
        }

        String code = args[0].trim();
        plugin.api().reportClaimCommand(code, true, player.getName(), (result, error) -> {
            if (error != null) {
                Map<String, String> ph = new HashMap<>();
                ph.put("error", error);
                sender.sendMessage(plugin.msg("claim-error", ph));
                // The detailed failure goes to the log only when debug is on; the player always
                // gets the claim-error message.
                if (plugin.debug()) plugin.getLogger().warning("/seltelix claim failed for " + player.getName()
                        + ": " + error);
                return;
            }
            // Sent only when the callback reports no error.
            sender.sendMessage(plugin.msg("claim-sent"));
        });
        return true;
    }

    private boolean usage(CommandSender sender, String usageLine) {
        Map<String, String> ph = new HashMap<>();
        ph.put("usage", usageLine);
        sender.sendMessage(plugin.msg("unknown-usage", ph));
        return true;
    }
}
