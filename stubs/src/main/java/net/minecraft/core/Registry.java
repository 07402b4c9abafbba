// Stand-in for net.minecraft.core.Registry (Minecraft 1.20.1): ids to values and back.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** key: the id of this registry */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** getKey: null when the value is not registered */
    ResourceLocation m_7981_(T value);

    /** get: null when nothing is registered under the id */
    T m_7745_(ResourceLocation id);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** getHolderOrThrow */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        T value = m_7745_(key.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + m_123023_() + ": " + key);
        return new Holder.Reference<>(key, value);
    }

    /** register: only into a registry the stand-in can write (MappedRegistry) */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        if (!(registry instanceof MappedRegistry<V> mapped)) {
            throw new UnsupportedOperationException("Registry " + registry.m_123023_() + " is not writable");
        }
        mapped.register(id, value);
        return value;
    }
}
