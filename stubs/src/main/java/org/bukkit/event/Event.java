// Stand-in for the Minecraft server's Bukkit API: something that happens on the server and is
// handed to the listeners.
package org.bukkit.event;

/**
 * Unlike Bukkit, events here need no getHandlers or HandlerList.
 */
public abstract class Event {
}
