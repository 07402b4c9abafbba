// Stand-in for net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then picks the nearest living entity of a class within follow range that passes the condition. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final Predicate<LivingEntity> condition;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustSee and mustReach are ignored here, while Minecraft uses them to require line of sight
     * and a reachable path to a candidate.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, Predicate<LivingEntity> condition) {
        super(mob);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.condition = condition;
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && mob.m_217043_().m_188503_(randomInterval) != 0) return false;
        double range = followDistance();
        this.targetMob = mob.m_9236_().m_6443_(targetType, mob.m_20191_().m_82377_(range, 4.0D, range),
                        e -> e != mob && e.m_6084_() && !e.m_5833_() && (condition == null || condition.test(e))).stream()
                .min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
        return targetMob != null;
    }

    @Override
    public void m_8056_() {
        mob.m_6710_(targetMob);
    }
}
