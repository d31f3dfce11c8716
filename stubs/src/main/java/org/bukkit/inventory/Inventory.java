// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory (Paper 1.21), for building and running the plug-in here.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    boolean isEmpty();
    void clear();
    InventoryType getType();
    InventoryHolder getHolder();
}
