// Stand-in for the Bukkit API's org.bukkit.inventory.ItemFlag (Paper 1.21), for building and running the plug-in here.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES
}
