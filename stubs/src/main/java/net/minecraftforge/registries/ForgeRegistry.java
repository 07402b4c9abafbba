// Stand-in for net.minecraftforge.registries.ForgeRegistry (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry held in two maps. The vanilla entries are registered by the class that declares the
 * vanilla constants (EntityType, Items, ...) from its static initialiser; that class is loaded on the
 * first look-up, so its entries are there before any query is answered. Mod entries come from
 * DeferredRegister when the host posts the RegisterEvent.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final String[] vanillaHolders;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private boolean vanillaLoaded;

    ForgeRegistry(String name, String... vanillaHolders) {
        this.key = ResourceKey.m_135788_(new ResourceLocation(name));
        this.vanillaHolders = vanillaHolders;
    }

    private synchronized void loadVanilla() {
        if (vanillaLoaded) return;
        vanillaLoaded = true;
        for (String holder : vanillaHolders) {
            try {
                Class.forName(holder, true, ForgeRegistry.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // no vanilla entries of this holder in the stand-in
            }
        }
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public void register(String key, V value) {
        register(new ResourceLocation(key), value);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byId.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate registration " + key + " in " + this.key);
        }
        byId.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        loadVanilla();
        return byId.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        loadVanilla();
        return byId.get(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        loadVanilla();
        return byValue.get(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        loadVanilla();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Collection<V> getValues() {
        loadVanilla();
        return Collections.unmodifiableCollection(byId.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
