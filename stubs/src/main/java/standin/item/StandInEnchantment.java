// The stand-in's enchantments: only the one the plug-in's legacy glint looks up.
package standin.item;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class StandInEnchantment extends Enchantment {

    private static final StandInEnchantment UNBREAKING = new StandInEnchantment(NamespacedKey.minecraft("unbreaking"));

    private final NamespacedKey key;

    private StandInEnchantment(NamespacedKey key) {
        this.key = key;
    }

    /**
     * Any other key gives null, unlike the server's registry.
     */
    public static Enchantment byKey(NamespacedKey key) {
        return UNBREAKING.key.equals(key) ? UNBREAKING : null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
