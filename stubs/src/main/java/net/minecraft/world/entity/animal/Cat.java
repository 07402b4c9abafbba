// Stand-in for net.minecraft.world.entity.animal.Cat (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    /**
     * Here the variant and collar color are plain fields, unlike vanilla's Cat, which keeps both
     * in synced entity data.
     */
    private CatVariant variant = CatVariant.BLACK;
    private DyeColor collarColor = DyeColor.RED;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    public void m_28464_(CatVariant variant) {
        this.variant = variant;
    }

    public void m_28131_(DyeColor color) {
        this.collarColor = color;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ResourceLocation id = BuiltInRegistries.f_256754_.m_7981_(variant);
        if (id != null) tag.m_128359_("variant", id.toString());
        tag.m_128344_("CollarColor", (byte) collarColor.ordinal());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CatVariant loaded = BuiltInRegistries.f_256754_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("variant")));
        if (loaded != null) this.variant = loaded;
        if (tag.m_128425_("CollarColor", 99)) this.collarColor = DyeColor.m_41053_(tag.m_128451_("CollarColor"));
    }
}
