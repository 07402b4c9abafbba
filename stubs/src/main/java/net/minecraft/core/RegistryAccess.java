// Stand-in for net.minecraft.core.RegistryAccess (Minecraft 1.20.1): the registries a level or server knows.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** EMPTY: knows no registry */
    RegistryAccess f_243945_ = new ImmutableRegistryAccess(List.of());

    /** registry */
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** A fixed set of registries. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            // A later registry with a repeated key replaces the earlier one here; vanilla collects
            // into an unmodifiable map, which rejects duplicates.
            for (Registry<?> r : registries) this.registries.put(r.m_123023_(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }
    }
}
