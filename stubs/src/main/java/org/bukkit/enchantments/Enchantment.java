// Stand-in for the Bukkit API's org.bukkit.enchantments.Enchantment (Paper 1.21), for building and running the plug-in here.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

import standin.item.StandInEnchantment;

public abstract class Enchantment {

    public abstract NamespacedKey getKey();

    /** Null for a key no enchantment here has. */
    public static Enchantment getByKey(NamespacedKey key) {
        return StandInEnchantment.byKey(key);
    }
}
