// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryAction (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY
}
