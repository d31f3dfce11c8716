// Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory (Paper 1.21), for building and running the plug-in here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
}
