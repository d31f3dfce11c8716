// Stand-in for the Bukkit API's org.bukkit.entity.Entity (Paper 1.21), for building and running the plug-in here.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityScheduler getScheduler();
}
