// Stand-in for net.minecraft.world.level.entity.EntityTypeTest (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    /** tryCast: the entity as T, or null when it is not one. */
    @Nullable
    T m_141992_(B entity);

    /** getBaseClass */
    Class<? extends B> m_142225_();
}
