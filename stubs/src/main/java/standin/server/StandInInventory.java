// The stand-in server's inventories (chest, anvil, player, crafting) and the view a player has open.
package standin.server;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    final String title;
    private final ItemStack[] items;

    StandInInventory(InventoryType type, InventoryHolder holder, int size, String title) {
        this.type = type;
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    static Inventory create(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return type == InventoryType.ANVIL ? new Anvil(holder, title) : new StandInInventory(type, holder, size, title);
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public boolean isEmpty() { return Arrays.stream(items).allMatch(Objects::isNull); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    /** First empty slot, or -1. */
    int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    /** An anvil: slot 0 and 1 take items, slot 2 shows the renamed result. */
    static final class Anvil extends StandInInventory implements AnvilInventory {
        private volatile String renameText;

        Anvil(InventoryHolder holder, String title) {
            super(InventoryType.ANVIL, holder, 3, title);
        }

        @Override
        public String getRenameText() { return renameText; }

        /** Typing in the name field: the text is kept and the result slot shows the first item under that name. */
        void rename(String text) {
            renameText = text;
            ItemStack input = getItem(0);
            if (input == null) return;
            ItemStack result = input.clone();
            var meta = result.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(text);
                result.setItemMeta(meta);
            }
            setItem(2, result);
        }
    }

    /** A player's own inventory: 36 storage slots, armour and off hand. */
    static final class Players extends StandInInventory implements PlayerInventory {
        private final HumanEntity owner;

        Players(HumanEntity owner) {
            super(InventoryType.PLAYER, owner, 41, null);
            this.owner = owner;
        }

        @Override
        public HumanEntity getHolder() { return owner; }
    }

    /** The top inventory a player looks at over their own one. */
    record View(HumanEntity player, Inventory top, Inventory bottom, String title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }

        @Override
        public Inventory getInventory(int rawSlot) {
            if (rawSlot < 0) return null;
            if (rawSlot < top.getSize()) return top;
            return rawSlot < top.getSize() + 36 ? bottom : null;
        }

        /** Raw slots past the top inventory run over the player's storage rows first, then the hotbar. */
        @Override
        public int convertSlot(int rawSlot) {
            // Past the top inventory, raw slots always map to storage and then the hotbar, even in
            // the player's own crafting view. A real server puts armour at raw 5 to 8 and the off
            // hand at 45 there, while here raw 5 gives storage slot 9.
            if (rawSlot < top.getSize()) return rawSlot;
            int slot = rawSlot - top.getSize();
            return slot < 27 ? slot + 9 : slot - 27;
        }

        @Override
        public ItemStack getItem(int rawSlot) {
            Inventory inventory = getInventory(rawSlot);
            return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
        }
    }
}
