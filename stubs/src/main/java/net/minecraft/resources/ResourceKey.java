// Stand-in for net.minecraft.resources.ResourceKey (Minecraft 1.20.1): the id of a registry entry together with its registry's id.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Makes a new key per call and compares by value; the game interns keys so equal keys are
        // the same object.
        return new ResourceKey<>(registry.location, location);
    }

    /** createRegistryKey */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation registryName) {
        return new ResourceKey<>(ROOT, registryName);
    }

    /** location */
    public ResourceLocation m_135782_() {
        return location;
    }

    /** registry */
    public ResourceLocation m_211136_() {
        return registryName;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location);
    }

    @Override
    public int hashCode() {
        return 31 * registryName.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
