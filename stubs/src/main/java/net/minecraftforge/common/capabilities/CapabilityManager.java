// Stand-in for net.minecraftforge.common.capabilities.CapabilityManager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityManager {
    private static final Map<String, Capability<?>> PROVIDERS = new ConcurrentHashMap<>();

    /** The one capability of the token's type (the same object for every call with that type). */
    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return (Capability<T>) PROVIDERS.computeIfAbsent(type.getType(), Capability::new);
    }

    static void register(Class<?> type) {
        PROVIDERS.computeIfAbsent(type.getName(), Capability::new).markRegistered();
    }
}
