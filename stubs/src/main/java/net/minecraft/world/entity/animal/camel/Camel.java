// Stand-in for net.minecraft.world.entity.animal.camel.Camel (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

public class Camel extends AbstractHorse {
    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, no sound or pose-change tick here.
     */
    public void m_245138_() {
        m_20124_(Pose.SITTING);
    }

    public void m_246761_() {
        m_20124_(Pose.STANDING);
    }
}
