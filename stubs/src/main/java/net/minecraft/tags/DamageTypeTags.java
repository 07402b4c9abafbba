// Stand-in for net.minecraft.tags.DamageTypeTags (Minecraft 1.20.1): the damage type tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    /** IS_DROWNING */
    public static final TagKey<DamageType> f_268581_ = create("is_drowning");
    /** BYPASSES_ARMOR */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_armor");
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
