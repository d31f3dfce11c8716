// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView (Paper 1.21, an interface since 1.21), for building and running the plug-in here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    /** The inventory a raw slot belongs to: the top one below its size, else the bottom one; null outside. */
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    ItemStack getItem(int slot);
}
