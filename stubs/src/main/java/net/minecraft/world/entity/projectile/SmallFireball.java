// Stand-in for net.minecraft.world.entity.projectile.SmallFireball (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.f_20527_, shooter, dx, dy, dz, level);
    }

    /** Sets the entity on fire for 5 seconds and hurts it by 5. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        hit.m_82443_().m_20254_(5);
        hit.m_82443_().m_6469_(m_19749_() instanceof LivingEntity owner ? m_269291_().m_269333_(owner)
                : m_269291_().m_269264_(), 5.0F);
    }
}
