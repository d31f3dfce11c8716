// Stand-in for the Bukkit API's org.bukkit.inventory.meta.SkullMeta (Paper 1.21), for building and running the plug-in here.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    void setOwnerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
