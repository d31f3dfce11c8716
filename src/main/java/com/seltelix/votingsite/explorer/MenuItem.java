package com.seltelix.votingsite.explorer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * One thing in the menu: how it looks and, unless it is display-only, what a click
 * does.
 */
public record MenuItem(ItemStack icon, Handler handler) {

    /** What a click on the item does. */
    @FunctionalInterface
    public interface Handler {
        void click(Player player, ClickType type);
    }

    public static MenuItem display(ItemStack icon) {
        return new MenuItem(icon, null);
    }

    public static MenuItem of(ItemStack icon, Handler handler) {
        return new MenuItem(icon, handler);
    }

    public boolean clickable() {
        return handler != null;
    }

    public void fire(Player player, ClickType type) {
        // A display-only item or a missing player makes the click a no-op.
        if (handler != null && player != null) handler.click(player, type);
    }
}
