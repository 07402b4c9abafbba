// Stand-in for net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Targets whoever last hurt the mob. */
public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob);
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = mob.m_21188_();
        return attacker != null && attacker.m_6084_() && attacker != mob.m_5448_();
    }

    @Override
    public void m_8056_() {
        this.targetMob = mob.m_21188_();
        mob.m_6710_(targetMob);
    }
}
