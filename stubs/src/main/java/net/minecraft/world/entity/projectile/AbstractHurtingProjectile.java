// Stand-in for net.minecraft.world.entity.projectile.AbstractHurtingProjectile (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A projectile pushed on by its power each tick (fireballs, skulls). */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter,
                                        double dx, double dy, double dz, Level level) {
        this(type, level);
        m_7678_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), shooter.m_146908_(), shooter.m_146909_());
        m_5602_(shooter);
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d != 0.0D) {
            this.f_36813_ = dx / d * 0.1D;
            this.f_36814_ = dy / d * 0.1D;
            this.f_36815_ = dz / d * 0.1D;
        }
    }

    @Override
    public void m_8119_() {
        Vec3 motion = m_20184_();
        // Always damped by 0.95 here; Minecraft's inertia drops to 0.8 while in water.
        m_20256_(motion.m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(0.95D));
        super.m_8119_();
    }
}
