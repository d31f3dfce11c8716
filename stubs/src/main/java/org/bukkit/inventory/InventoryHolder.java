// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryHolder (Paper 1.21), for building and running the plug-in here.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
