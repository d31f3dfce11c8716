// Stand-in for the Bukkit API's org.bukkit.profile.PlayerProfile (Paper 1.21), for building and running the plug-in here.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {

    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();
}
