package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.VotingSitePlugin;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * Fluent constructor for the little ItemStacks the menus are drawn from - a name,
 * a multi-line lore, an optional custom texture head and the glint.
 */
public final class ItemBuilder {

    /**
     * The default icon per game, for listings that don't name one. Keys are the
     * lower-case game ids.
     */
    private static final Map<String, String> GAME_ICONS = Map.ofEntries(
            Map.entry("minecraft", "GRASS_BLOCK"),
            Map.entry("rust", "IRON_INGOT"),
            Map.entry("ark", "BONE"),
            Map.entry("fivem", "MINECART"),
            Map.entry("cs2", "CROSSBOW"),
            Map.entry("valheim", "IRON_AXE"),
            Map.entry("terraria", "OAK_SAPLING"),
            Map.entry("palworld", "EGG"),
            Map.entry("dayz", "ROTTEN_FLESH"),
            Map.entry("discord", "PAPER"));

    /** Pulls the skin URL out of a decoded textures blob. */
    private static final Pattern TEXTURE_URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    /** A long base64-looking value is taken as a textures blob rather than a player name. */
    private static final Pattern BASE64_LIKE = Pattern.compile("^[A-Za-z0-9+/=]{40,}$");

    /** Each unusable value of a listing is warned about only once. */
    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<>());

    /**
     * Resolved reflectively so the plugin still runs where the API lacks it; null there,
     * and the legacy enchantment glint is used instead.
     */
    private static final Method GLINT_OVERRIDE =
            lookup(ItemMeta.class, "setEnchantmentGlintOverride", Boolean.class);

    /**
     * The stack is built first and the meta is taken from it once; every setter edits this one
     * meta, and it only reaches the stack in build(), so changes made after build() are lost until
     * build() runs again.
     */
    private final ItemStack item;
    private final ItemMeta meta;
    private final List<String> lore = new ArrayList<>();

    private ItemBuilder(Material material, int amount) {
        // The count is clamped to 1..64, so 0 or a negative amount still gives one item and 100
        // gives 64.
        this.item = new ItemStack(material, Math.max(1, Math.min(64, amount)));
        // May be null for materials that have no meta, such as air; every method that touches meta
        // checks for that.
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material == null ? Material.STONE : material, 1);
    }

    /**
     * One icon, many spellings: the first name that resolves to an item on this
     * version wins, and stone is used when none does.
     */
    public static ItemBuilder of(List<String> names) {
        // A null list or one with no usable name gives stone.
        return of(firstMaterial(names, Material.STONE));
    }

    /** Matches any case; null when the name is blank or unknown. */
    public static Material material(String name) {
        if (name == null || name.isBlank()) return null;
        return Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
    }

    public static Material firstMaterial(List<String> names, Material fallback) {
        if (names != null) {
            for (String name : names) {
                Material found = material(name);
                // isItem() skips names that match a block with no item form, which cannot be shown
                // in an inventory.
                if (found != null && found.isItem()) return found;
            }
        }
        return fallback;
    }

    /**
     * The one place an icon is chosen. An admin-set texture wins, then their item, then
     * the game default - and every step falls through on failure.
     *
     * @param log where unusable values are reported once; may be null
     */
    public static ItemBuilder iconFor(ServerEntry entry, Logger log) {
        if (!entry.iconHead().isEmpty()) {
            // Tried in order so the head is found under either its modern or its older name; if
            // neither exists the texture is skipped and the item icon is tried.
            Material head = firstMaterial(List.of("PLAYER_HEAD", "SKULL_ITEM"), null);
            if (head != null) {
                ItemBuilder builder = ItemBuilder.of(head);
                // A head that cannot take the texture is dropped, and the listing falls through to
                // its material.
                if (builder.head(entry.iconHead())) return builder;
                warnOnce(log, entry, "icon_head", entry.iconHead());
            }
        }
        if (!entry.iconMaterial().isEmpty()) {
            Material chosen = material(entry.iconMaterial());
            if (chosen != null && chosen.isItem()) return ItemBuilder.of(chosen);
            warnOnce(log, entry, "icon_material", entry.iconMaterial());
        }
        // The game id is already lower-case from ServerEntry; an unknown game gives "STONE", and
        // the trailing "STONE" covers a default that does not resolve on this version.
        return ItemBuilder.of(List.of(GAME_ICONS.getOrDefault(entry.game(), "STONE"), "STONE"));
    }

    private static void warnOnce(Logger log, ServerEntry entry, String field, String value) {
        // The key holds the value too, so a listing that changes to another bad value is warned
        // about again.
        String key = entry.id() + ":" + field + ":" + value;
        // add() is called only when a logger is given, so a call with a null log does not use up
        // the warning.
        if (log != null && WARNED.add(key)) {
            log.warning("Listing '" + entry.name() + "' (#" + entry.id()
                    + ") has an unusable " + field + " '" + value + "' - falling back to the default icon.");
        }
    }

    public ItemBuilder name(String name) {
        if (meta != null && name != null) meta.setDisplayName(VotingSitePlugin.color(name));
        return this;
    }

    public ItemBuilder lore(String line) {
        if (line != null) lore.add(VotingSitePlugin.color(line));
        return this;
    }

    public ItemBuilder lore(List<String> lines) {
        if (lines != null) for (String line : lines) lore(line);
        return this;
    }

    /** Adds {@code text} as lore, wrapped to {@code width} characters per line. */
    public ItemBuilder wrapped(String prefix, String text, int width) {
        // Each wrapped line carries the prefix, which is not counted in width.
        return lore(wrap(prefix, text, width));
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    /** Gives the glint, with no enchantment ever shown. */
    public ItemBuilder glow(boolean on) {
        // glow(false) leaves the item as it is; it never removes a glint set earlier.
        if (meta == null || !on) return this;
        if (GLINT_OVERRIDE != null) {
            try {
                GLINT_OVERRIDE.invoke(meta, Boolean.TRUE);
                return this;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall through to the legacy trick.
            }
        }
        try {
            // Enchants with unbreaking at level 1; build() adds HIDE_ENCHANTS, so only the glint
            // shows.
            legacyGlow(meta);
        } catch (Throwable ignored) {
            // A missing glint is only cosmetic.
        }
        return this;
    }

    /** Applies a base64 textures blob or a player name; false when neither works. */
    public boolean head(String texture) {
        if (!(meta instanceof SkullMeta skull) || texture == null || texture.isBlank()) return false;
        String trimmed = texture.trim();
        // Values of 40 or more base64 characters are taken as textures; anything shorter is tried
        // as a player name.
        if (BASE64_LIKE.matcher(trimmed).matches()) {
            try {
                return applyTexture(skull, trimmed);
            } catch (Throwable ignored) {
                return false;
            }
        }
        // Player names are at most 16 characters.
        if (trimmed.length() > 16) return false;
        try {
            // Some servers may look this name up remotely, so the call can be slow; any failure
            // reports false.
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(trimmed));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public ItemStack build() {
        if (meta != null) {
            if (!lore.isEmpty()) meta.setLore(lore);
            // Flags are added on every build, so enchantments and attributes never show in the
            // lore.
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Break prose into lore lines no longer than {@code width}. Words are kept whole;
     * one that is itself wider than the line gets a line to itself.
     */
    public static List<String> wrap(String prefix, String text, int width) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            // The +1 counts the joining space. With width 10, "aaaa bbbb" (9) fits, and adding
            // "cc" would make 12, so "cc" starts a new line.
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                out.add(prefix + line);
                line.setLength(0);
            }
            // A word longer than width lands on an empty line and is appended whole.
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) out.add(prefix + line);
        return out;
    }

    /* Private helpers */

    private static boolean applyTexture(SkullMeta skull, String base64) throws Exception {
        String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        Matcher matcher = TEXTURE_URL.matcher(json);
        // A blob that decodes but holds no "url" field is a failed texture, not an error.
        if (!matcher.find()) return false;

        // A random id and empty name make a throwaway profile that only carries the skin.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), "");
        profile.getTextures().setSkin(URI.create(matcher.group(1)).toURL());
        skull.setOwnerProfile(profile);
        return true;
    }

    private static void legacyGlow(ItemMeta meta) {
        Enchantment unbreaking = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        if (unbreaking == null) {
            // Tried under both keys so the legacy glint finds unbreaking on older and newer
            // versions.
            unbreaking = Enchantment.getByKey(NamespacedKey.minecraft("durability"));
        }
        if (unbreaking != null) {
            meta.addEnchant(unbreaking, 1, true);
        }
    }

    /**
     * Returns null on any failure, so a missing method is never an error.
     */
    private static Method lookup(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException | RuntimeException ignored) {
            return null;
        }
    }
}
