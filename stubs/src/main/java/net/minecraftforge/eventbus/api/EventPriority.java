// Stand-in for net.minecraftforge.eventbus.api.EventPriority (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first, LOWEST last. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
