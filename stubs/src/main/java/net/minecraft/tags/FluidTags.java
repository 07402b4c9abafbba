// Stand-in for net.minecraft.tags.FluidTags (Minecraft 1.20.1): the fluid tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", "water"));
    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", "lava"));
}
