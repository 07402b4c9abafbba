// Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Keeps the mob's target while it lives and stays within follow range. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected LivingEntity targetMob;

    protected TargetGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    protected double followDistance() {
        return mob.m_21051_(Attributes.f_22277_) == null ? 16.0D : mob.m_21133_(Attributes.f_22277_);
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) target = targetMob;
        // Unlike Minecraft, there are no team or sight checks here, so a living target within
        // follow range is always kept.
        if (target == null || !target.m_6084_()) return false;
        double range = followDistance();
        if (mob.m_20280_(target) > range * range) return false;
        mob.m_6710_(target);
        return true;
    }

    @Override
    public void m_8041_() {
        mob.m_6710_(null);
        this.targetMob = null;
    }
}
