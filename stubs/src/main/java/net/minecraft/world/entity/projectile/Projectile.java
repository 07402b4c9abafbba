// Stand-in for net.minecraft.world.entity.projectile.Projectile (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Flies by its motion; the first living entity (not its owner) it touches is hit. */
public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    @Override
    public Entity m_19749_() {
        return owner;
    }

    /** Sends the projectile along the direction with the given speed (no spread in the stand-in). */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).m_82541_().m_82490_(velocity);
        m_20256_(motion);
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * (180D / Math.PI)));
        m_146926_((float) (Math.atan2(motion.f_82480_, motion.m_165924_()) * (180D / Math.PI)));
        m_146867_();
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        double f = -Math.sin(yRot * (Math.PI / 180D)) * Math.cos(xRot * (Math.PI / 180D));
        double f1 = -Math.sin((xRot + zRot) * (Math.PI / 180D));
        double f2 = Math.cos(yRot * (Math.PI / 180D)) * Math.cos(xRot * (Math.PI / 180D));
        // Unlike Minecraft, the shooter's own motion is not added to the projectile's.
        m_6686_(f, f1, f2, velocity, inaccuracy);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        // Blocks never stop it here; Minecraft's projectiles hit blocks and any pickable entity,
        // and can hit the owner once clear of it.
        EntityHitResult hit = m_9236_() == null ? null : ProjectileUtil.m_37287_(this, from, to,
                m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), e -> e instanceof LivingEntity && e.m_6084_() && e != owner,
                Double.MAX_VALUE);
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (hit != null && !m_213877_()) {
            m_5790_(hit);
            m_146870_();
        }
    }

    protected void m_5790_(EntityHitResult hit) {
    }
}
