// Stand-in for the Bukkit API's org.bukkit.event.HandlerList (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event;

/** Only a marker here: the stand-in's plugin manager keeps the registrations of each server run itself. */
public class HandlerList {
}
