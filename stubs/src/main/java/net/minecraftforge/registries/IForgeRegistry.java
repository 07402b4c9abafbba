// Stand-in for net.minecraftforge.registries.IForgeRegistry (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Ids to values and back; iterating gives the values in registration order. */
public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    void register(String key, V value);

    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    /** Null when nothing is registered under the id. */
    V getValue(ResourceLocation key);

    /** Null when the value is not registered. */
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
}
