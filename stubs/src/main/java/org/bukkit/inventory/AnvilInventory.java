// Stand-in for the Bukkit API's org.bukkit.inventory.AnvilInventory (Paper 1.21), for building and running the plug-in here.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();
}
