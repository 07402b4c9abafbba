// Stand-in for net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Looks at the nearest entity of a class within range. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_217043_().m_188501_() >= 0.02F) return false;
        // Always the nearest entity in range, whereas Minecraft looks at the mob's current target
        // when it has one.
        this.lookAt = mob.m_9236_().m_6443_(lookAtType, mob.m_20191_().m_82377_(lookDistance, 3.0D, lookDistance),
                        e -> e != mob && e.m_6084_()).stream()
                .min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        return lookAt != null;
    }

    @Override
    public boolean m_8045_() {
        return lookAt != null && lookAt.m_6084_() && mob.m_20280_(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void m_8056_() {
        this.lookTime = 40 + mob.m_217043_().m_188503_(40);
    }

    @Override
    public void m_8041_() {
        this.lookAt = null;
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_24946_(lookAt.m_20185_(), lookAt.m_20188_(), lookAt.m_20189_());
        --lookTime;
    }
}
