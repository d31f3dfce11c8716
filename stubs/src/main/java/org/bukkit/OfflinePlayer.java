// Stand-in for the Bukkit API's org.bukkit.OfflinePlayer (Paper 1.21), for building and running the plug-in here.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}
