// Stand-in for net.minecraft.world.entity.ai.goal.AvoidEntityGoal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Runs away from the nearest entity of a class that comes within range. */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    protected T toAvoid;
    protected final float maxDist;
    protected final Class<T> avoidClass;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier,
                           double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // No line-of-sight test, and it starts without checking for an escape path, both of which
        // Minecraft requires.
        this.toAvoid = mob.m_9236_().m_6443_(avoidClass, mob.m_20191_().m_82377_(maxDist, 3.0D, maxDist),
                        e -> e.m_6084_()).stream()
                .min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        return toAvoid != null;
    }

    @Override
    public boolean m_8045_() {
        // Minecraft instead ends this goal once its escape path is done.
        return toAvoid != null && toAvoid.m_6084_() && mob.m_20280_(toAvoid) < maxDist * maxDist;
    }

    @Override
    public void m_8037_() {
        Vec3 away = mob.m_20182_().m_82546_(toAvoid.m_20182_());
        if (away.m_82556_() < 1.0E-4D) return;
        Vec3 to = mob.m_20182_().m_82549_(away.m_82541_().m_82490_(8.0D));
        double speed = mob.m_20280_(toAvoid) < 49.0D ? sprintSpeedModifier : walkSpeedModifier;
        mob.m_21573_().m_26519_(to.f_82479_, mob.m_20186_(), to.f_82481_, speed);
    }

    @Override
    public void m_8041_() {
        this.toAvoid = null;
    }
}
