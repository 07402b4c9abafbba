// Stand-in for net.minecraft.world.entity.projectile.LlamaSpit (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class LlamaSpit extends Projectile {
    public LlamaSpit(EntityType<? extends LlamaSpit> type, Level level) {
        super(type, level);
    }

    /** Hurts the entity by 1. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (m_19749_() instanceof LivingEntity owner) hit.m_82443_().m_6469_(m_269291_().m_269333_(owner), 1.0F);
    }
}
