// Stand-in for net.minecraft.world.entity.ai.goal.RandomStrollGoal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Now and then walks to a random spot up to 10 blocks away. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return mob.m_5448_() == null && mob.m_217043_().m_188503_(120) == 0;
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        // Any point in a 20-block square at the mob's height, while Minecraft searches for a
        // reachable random position.
        double x = mob.m_20185_() + (mob.m_217043_().m_188500_() * 2.0D - 1.0D) * 10.0D;
        double z = mob.m_20189_() + (mob.m_217043_().m_188500_() * 2.0D - 1.0D) * 10.0D;
        mob.m_21573_().m_26519_(x, mob.m_20186_(), z, speedModifier);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
