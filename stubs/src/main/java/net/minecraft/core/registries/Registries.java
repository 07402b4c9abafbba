// Stand-in for net.minecraft.core.registries.Registries (Minecraft 1.20.1): the ids of the registries the stand-in names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * Names only six registry keys, while vanilla's Registries declares one for every built-in and
 * data-driven registry.
 */
public class Registries {
    /** BLOCK */
    public static final ResourceKey<Registry<Block>> f_256747_ = create("block");
    /** FLUID */
    public static final ResourceKey<Registry<Fluid>> f_256808_ = create("fluid");
    /** SOUND_EVENT */
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = create("sound_event");
    /** CREATIVE_MODE_TAB */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = create("creative_mode_tab");
    /** DAMAGE_TYPE */
    public static final ResourceKey<Registry<DamageType>> f_268580_ = create("damage_type");
    /** DIMENSION */
    public static final ResourceKey<Registry<Level>> f_256858_ = create("dimension");

    private static <T> ResourceKey<Registry<T>> create(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
