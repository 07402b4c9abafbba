// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED }

    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0D;
    private boolean critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        // Minecraft makes player-shot arrows pickable; this does not.
        m_5602_(shooter);
    }

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    public void m_36762_(boolean crit) {
        this.critArrow = crit;
    }

    /** Hurts the entity by speed times base damage (rounded up), half as much again when critical. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        int damage = (int) Math.ceil(Math.max(m_20184_().m_82553_() * baseDamage, 0.0D));
        // Minecraft adds a random amount up to this; the stub always adds the most.
        if (critArrow) damage += damage / 2 + 1;
        hit.m_82443_().m_6469_(m_19749_() instanceof LivingEntity owner ? m_269291_().m_269333_(owner) : m_269291_().m_269264_(), damage);
    }
}
