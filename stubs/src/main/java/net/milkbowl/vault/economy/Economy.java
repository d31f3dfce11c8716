// Stand-in for Vault's net.milkbowl.vault.economy.Economy, for building and running the plug-in here.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);
}
