/*
 * Hooks NuVotifier's vote event by reflection and forwards each vote's username and service name
 * to the plugin's onVotifierVote. register looks up the event class and its getVote method once,
 * then hands Bukkit an executor that reuses that Method for every event. handle reads the vote's
 * fields reflectively, and the registered flag makes repeat register calls do nothing once the
 * hook has taken.
 */
package com.seltelix.votingsite;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Hears votes the moment NuVotifier accepts them and passes them to the plugin.
 * Everything is reflective so the plugin still loads without NuVotifier present.
 */
public final class VoteListener implements Listener {

    private final VotingSitePlugin plugin;
    /**
     * Set only after registerEvent succeeds, so a failed attempt can be retried by a later
     * register call.
     */
    private boolean registered;

    public VoteListener(VotingSitePlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        if (registered) return;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>)
                Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
            Method getVote = eventClass.getMethod("getVote");

            // The final true asks Bukkit to skip events another listener has already cancelled.
            Bukkit.getPluginManager().registerEvent(
                eventClass, this, EventPriority.NORMAL,
                (listener, event) -> handle(event, getVote),
                plugin, true
            );
            registered = true;
            plugin.getLogger().info("NuVotifier hook active - pushed votes are rewarded instantly.");
        } catch (ClassNotFoundException ex) {
            // No warning when votifier-listener is turned on in config.yml.
            if (plugin.getConfig().getBoolean("votifier-listener.enabled", false)) return;
            // Reached when the event class is absent and votifier-listener.enabled is false;
            // registered stays false.
            plugin.getLogger().warning("Votifier votes are expected (mode '" + plugin.mode()
                + "' or vote-sites), but NuVotifier is not installed. Install it, or turn on votifier-listener in config.yml.");
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().warning("Could not hook Votifier: " + ex.getMessage());
        }
    }

    private void handle(Event event, Method getVote) {
        try {
            Object vote = getVote.invoke(event);
            // Methods are looked up on each vote's runtime class per call; String.valueOf turns a
            // null result into the text "null" rather than failing.
            String username = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
            String service = String.valueOf(vote.getClass().getMethod("getServiceName").invoke(vote));
            plugin.onVotifierVote(username, service);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any failure, including a null vote from getVote, is logged and the vote is dropped
            // without reaching the plugin.
            plugin.getLogger().warning("Failed to read a Votifier vote: " + ex.getMessage());
        }
    }
}
