// Stand-in for net.minecraft.client.renderer.entity.EntityRenderers (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer providers by entity type (Forge's RegisterRenderers event registers here). */
public class EntityRenderers {
    static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    /** register */
    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }
}
