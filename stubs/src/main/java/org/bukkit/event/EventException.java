// Stand-in for the Bukkit API's org.bukkit.event.EventException (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
