// Stand-in for net.minecraftforge.eventbus.api.GenericEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event with a type argument; subscribers declared as {@code X<T>} only get events whose generic type is T. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
