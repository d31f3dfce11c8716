package com.seltelix.votingsite;

import java.net.InetSocketAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Two jobs on a player's arrival: deliver votes that were queued while they were
 * offline, and claim a referral reward from the website.
 */
public final class JoinListener implements Listener {

    private final VotingSitePlugin plugin;

    public JoinListener(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Queued votes and the referral claim run independently, each behind its own config
        // switch.
        deliverQueuedVotes(event);
        claimReferral(event);
    }

    private void deliverQueuedVotes(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("offline-queue.enabled", true)) return;
        // Nothing is scheduled for players with no queued votes.
        if (!plugin.queue().hasQueued(event.getPlayer().getName())) return;

        // Seconds are converted to ticks at 20 per tick-second, so the default of 3 gives 60
        // ticks; negatives clamp to 0.
        long delay = Math.max(0, plugin.getConfig().getLong("offline-queue.deliver-delay-seconds", 3)) * 20L;
        Tasks.globalLater(plugin, () -> {
            // The player may have quit during the delay; their queue then remains for the next
            // join.
            if (event.getPlayer().isOnline()) plugin.rewards().deliverQueued(event.getPlayer());
        }, delay);
    }

    private void claimReferral(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("referral-reward.enabled", false)) return;
        if (!plugin.api().isConfigured()) return;

        // The default of 4 seconds gives 80 ticks, one second after the queued-vote delivery.
        long delay = Math.max(0, plugin.getConfig().getLong("referral-reward.delay-seconds", 4)) * 20L;
        String name = event.getPlayer().getName();
        // The name and address are captured now, because the address may no longer be available
        // once the player has gone.
        String address = addressOf(event.getPlayer());
        Tasks.globalLater(plugin, () -> {
            // The player may have left again before the delay elapsed; a rejoin asks
            // again.
            if (event.getPlayer().isOnline()) plugin.rewards().claimReferral(name, address, null);
        }, delay);
    }

    /** The player's IP address, or null if it is unknown. */
    private static String addressOf(Player player) {
        // getAddress can be null, and so can an unresolved socket's address.
        InetSocketAddress socket = player.getAddress();
        return (socket == null || socket.getAddress() == null) ? null : socket.getAddress().getHostAddress();
    }
}
