// Stand-in for the Bukkit API's org.bukkit.Material (Paper 1.21), for building and running the plug-in here.
package org.bukkit;

import java.util.Locale;

/** Only the items the plug-in and its data name; every constant here has an item form. */
public enum Material {
    AIR, ANVIL, ARROW, BARRIER, BEACON, BEDROCK, BLACK_STAINED_GLASS_PANE, BONE, BOOK, BOOKSHELF, CAKE, CHEST, CLOCK,
    COBWEB, COMPARATOR, COMPASS, CROSSBOW, DIAMOND, DIAMOND_SWORD, EGG, EMERALD, ENCHANTED_BOOK, ENDER_EYE, ENDER_PEARL,
    EXPERIENCE_BOTTLE, FILLED_MAP, FIREWORK_ROCKET, GLOWSTONE, GOLD_INGOT, GRASS_BLOCK, GRAY_DYE, GRAY_STAINED_GLASS_PANE,
    GREEN_WOOL, HOPPER, IRON_AXE, IRON_DOOR, IRON_INGOT, KNOWLEDGE_BOOK, LEVER, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_DYE,
    LIME_WOOL, MAGMA_CREAM, MAP, MINECART, NAME_TAG, NETHER_STAR, OAK_DOOR, OAK_SAPLING, OAK_SIGN, OBSERVER, PAPER,
    PLAYER_HEAD, RED_DYE, RED_WOOL, REDSTONE_TORCH, ROTTEN_FLESH, SEA_LANTERN, SPECTRAL_ARROW, SPYGLASS, STONE, SUNFLOWER,
    TOTEM_OF_UNDYING, WRITABLE_BOOK, WRITTEN_BOOK;

    public boolean isItem() {
        return true;
    }

    /** Accepts any case, spaces for '_', and a "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
