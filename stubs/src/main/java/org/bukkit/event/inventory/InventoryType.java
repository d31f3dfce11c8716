// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryType (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"),
    ANVIL(3, "Repairing"),
    PLAYER(41, "Player"),
    CRAFTING(5, "Crafting");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }

    public enum SlotType {
        RESULT, CONTAINER, OUTSIDE
    }
}
