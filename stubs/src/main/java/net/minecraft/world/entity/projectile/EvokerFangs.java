// Stand-in for net.minecraft.world.entity.projectile.EvokerFangs (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Fangs that bite (6 magic damage) the living entities they stand in once the warm-up is over, then vanish. */
public class EvokerFangs extends Entity implements TraceableEntity {
    private int warmupDelayTicks;
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.f_20569_, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        m_146922_(yRot * (180F / (float) Math.PI));
        m_6034_(x, y, z);
    }

    public void m_36938_(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public LivingEntity m_19749_() {
        return owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--warmupDelayTicks == -8) {
            for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(0.2D, 0.0D, 0.2D))) {
                // Unlike Minecraft, invulnerable targets and the owner's allies are bitten too,
                // and the damage never names the owner as source.
                if (target.m_6084_() && target != owner) {
                    target.m_6469_(m_269291_().m_269425_(), 6.0F);
                }
            }
        }
        if (warmupDelayTicks < -20) m_146870_();
    }
}
