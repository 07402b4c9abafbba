// Stand-in for net.minecraftforge.eventbus.api.IEventBus (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class subscribes its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** The event type is taken from the listener's parameter type. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Runs every matching listener in priority order; true when the event ended up cancelled. */
    boolean post(Event event);
}
