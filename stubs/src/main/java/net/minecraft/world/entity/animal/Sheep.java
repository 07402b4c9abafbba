// Stand-in for net.minecraft.world.entity.animal.Sheep (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    /**
     * Plain fields, unlike Minecraft, which keeps wool color and shearing in synched entity data.
     */
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public void m_29855_(DyeColor color) {
        this.color = color;
    }

    public void m_29878_(boolean sheared) {
        this.sheared = sheared;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sheared", sheared);
        tag.m_128344_("Color", (byte) color.ordinal());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.sheared = tag.m_128471_("Sheared");
        this.color = DyeColor.m_41053_(tag.m_128445_("Color"));
    }
}
