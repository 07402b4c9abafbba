// Stand-in for net.minecraft.world.entity.projectile.LargeFireball (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class LargeFireball extends Fireball {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity shooter, double dx, double dy, double dz, int explosionPower) {
        super(EntityType.f_20463_, shooter, dx, dy, dz, level);
        this.explosionPower = explosionPower;
    }

    /** Hurts the entity by 6 and explodes. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Minecraft deals fireball damage and also explodes on block hits, lighting fire when mob
        // griefing allows.
        hit.m_82443_().m_6469_(m_19749_() instanceof LivingEntity owner ? m_269291_().m_269333_(owner)
                : m_269291_().m_269264_(), 6.0F);
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, Level.ExplosionInteraction.MOB);
    }
}
