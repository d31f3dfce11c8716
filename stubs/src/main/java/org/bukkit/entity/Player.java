// Stand-in for the Bukkit API's org.bukkit.entity.Player (Paper 1.21), for building and running the plug-in here.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    InetSocketAddress getAddress();
    int getProtocolVersion();
    void transfer(String host, int port);
    void updateInventory();
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
