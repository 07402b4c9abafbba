// Stand-in for net.minecraft.world.entity.projectile.ShulkerBullet (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ShulkerBullet extends Projectile {
    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    /** A bullet of the owner's, at the owner's position; the stand-in does not steer it at the target. */
    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        this(EntityType.f_20522_, level);
        m_5602_(owner);
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    /** Hurts the entity by 4 and makes it levitate for 10 seconds. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
        boolean hurt = hit.m_82443_().m_6469_(owner != null ? m_269291_().m_269333_(owner) : m_269291_().m_269264_(), 4.0F);
        if (hurt && hit.m_82443_() instanceof LivingEntity target) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19620_, 200), owner);
        }
    }
}
