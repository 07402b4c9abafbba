// Stand-in for net.minecraft.world.entity.monster.Vex (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A vex with a limited life loses health each tick once its life has run out. */
public class Vex extends Monster {
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    public void m_33987_(int ticks) {
        this.hasLimitedLife = true;
        this.limitedLifeTicks = ticks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (hasLimitedLife && --limitedLifeTicks <= 0) {
            limitedLifeTicks = 20;
            m_6469_(m_269291_().m_269264_(), 1.0F);
        }
    }
}
