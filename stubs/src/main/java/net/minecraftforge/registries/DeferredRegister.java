// Stand-in for net.minecraftforge.registries.DeferredRegister (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Entries of one mod for one registry, made when the RegisterEvent of that registry is posted on the
 * bus this register was hooked to.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final IForgeRegistry<T> forgeRegistry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, IForgeRegistry<T> forgeRegistry, String modid) {
        this.registryKey = registryKey;
        this.forgeRegistry = forgeRegistry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(reg.getRegistryKey(), reg, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, null, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        // This stub does not null-check the name or supplier, unlike Forge, which rejects either
        // with requireNonNull.
        RegistryObject<I> ret = RegistryObject.deferred(new ResourceLocation(modid, name));
        if (entries.putIfAbsent((RegistryObject<T>) ret, sup) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return ret;
    }

    /** Hooks this register to the mod bus: its entries are made when that bus posts the RegisterEvent. */
    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!registryKey.equals(event.getRegistryKey())) return;
        registered = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (forgeRegistry != null) forgeRegistry.register(e.getKey().getId(), value);
            else if (registryKey.equals(Registries.f_279569_)) {
                Registry.m_122965_(BuiltInRegistries.f_279662_, e.getKey().getId(), (CreativeModeTab) value);
            }
            e.getKey().updateReference(value);
        }
    }
}
