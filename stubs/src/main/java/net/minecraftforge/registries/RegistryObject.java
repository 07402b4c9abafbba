// Stand-in for net.minecraftforge.registries.RegistryObject (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registry entry by id; present once the entry was registered. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<? super T> registry;
    private T value;

    private RegistryObject(ResourceLocation name, IForgeRegistry<? super T> registry) {
        this.name = name;
        this.registry = registry;
    }

    /** An entry looked up in the registry by its id. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    /** An entry of a DeferredRegister; filled by the register when the registry event comes. */
    static <U> RegistryObject<U> deferred(ResourceLocation name) {
        return new RegistryObject<>(name, null);
    }

    void updateReference(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private T resolve() {
        if (value == null && registry != null) {
            value = (T) registry.getValue(name);
        }
        return value;
    }

    /** Throws NullPointerException when the entry is not present. */
    @Override
    public T get() {
        T ret = resolve();
        if (ret == null) throw new NullPointerException("Registry Object not present: " + name);
        return ret;
    }

    public boolean isPresent() {
        return resolve() != null;
    }

    public ResourceLocation getId() {
        return name;
    }
}
