// Stand-in for net.minecraft.world.entity.projectile.WitherSkull (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class WitherSkull extends AbstractHurtingProjectile {
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    public WitherSkull(Level level, LivingEntity shooter, double dx, double dy, double dz) {
        super(EntityType.f_20498_, shooter, dx, dy, dz, level);
    }

    /** Hurts the entity by 8 and withers it for 10 seconds. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Deals 8 damage even with no living owner, unlike Minecraft, which then deals 5, and
        // which heals a living owner by 5 when the hit kills.
        boolean hurt = hit.m_82443_().m_6469_(m_19749_() instanceof LivingEntity owner ? m_269291_().m_269333_(owner)
                : m_269291_().m_269425_(), 8.0F);
        if (hurt && hit.m_82443_() instanceof LivingEntity living) {
            // Wither here always lasts 10 seconds; Minecraft scales it with difficulty, giving
            // none on easy and longer on hard.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 200, 1), m_19749_());
        }
    }
}
