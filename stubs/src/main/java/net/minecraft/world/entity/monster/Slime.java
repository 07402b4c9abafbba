// Stand-in for net.minecraft.world.entity.monster.Slime (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    /**
     * Plain field, not synched entity data as in Minecraft.
     */
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** Sets the size (1 to 127): it scales the box, and max health is size squared. */
    public void m_7839_(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(size, 127));
        // Unlike Minecraft, speed, attack damage and experience reward do not follow the size
        // here.
        m_21051_(Attributes.f_22276_).m_22100_(this.size * this.size);
        m_6210_();
        if (resetHealth) m_21153_(m_21233_());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = super.m_6972_(pose);
        return EntityDimensions.m_20395_(base.f_20377_ * 0.255F * size, base.f_20378_ * 0.255F * size);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Size", size - 1);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_7839_(tag.m_128451_("Size") + 1, false);
    }
}
