// Stand-in for net.minecraft.core.MappedRegistry (Minecraft 1.20.1): a registry held in two maps.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla entries are registered (Registry.m_122965_) by the class that declares the vanilla
 * constants, from its static initialiser; that class is loaded on the first look-up.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String vanillaHolder;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private boolean vanillaLoaded;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, String vanillaHolder) {
        this.key = key;
        this.vanillaHolder = vanillaHolder;
    }

    /**
     * Minecraft fills its built-in registries at bootstrap, but here vanilla entries appear only
     * on the first getter call.
     */
    private void loadVanilla() {
        synchronized (this) {
            if (vanillaLoaded || vanillaHolder == null) return;
            vanillaLoaded = true;
        }
        try {
            Class.forName(vanillaHolder, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // no vanilla entries for this registry in the stand-in
        }
    }

    public synchronized void register(ResourceLocation id, T value) {
        // Only ids are checked, so a value registered twice just replaces its reverse entry, while
        // Minecraft throws; there is no freeze either.
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key);
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        loadVanilla();
        return byValue.get(value);
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        loadVanilla();
        return byId.get(id);
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        loadVanilla();
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        loadVanilla();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        loadVanilla();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
