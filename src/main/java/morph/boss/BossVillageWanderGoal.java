/*
 * An AI goal makes the idle boss roam around its home. When the boss is not transforming, talking,
 * targeting, leaving or returning home, and a random cooldown has run out, it picks a point 8 to
 * 20 blocks from home, or from its own position when there is no home. The point sits 1 block
 * above the terrain for ground forms and 2 to 5 blocks above for flying forms. The boss keeps
 * heading there until it is close or 200 continue checks have passed. Flying forms steer through
 * the move control, and ground forms use path navigation.
 */
package morph.boss;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class BossVillageWanderGoal extends Goal {
    private final TransformingVillagerEntity boss;
    private Vec3 target;
    private int cooldown;
    private int runTicks;

    public BossVillageWanderGoal(TransformingVillagerEntity boss) {
        this.boss = boss;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (boss.isTransforming() || boss.isTalking() || boss.m_5448_() != null) {
            return false;
        }
        if (boss.getLeaveTicks() > 0 || boss.isReturningHome()) {
            return false;
        }
        // The cooldown starts at 0, so the first check makes it -1 and picks a target at once;
        // after that, it is counted down once per check.
        if (--cooldown > 0) {
            return false;
        }
        // Gives a wait of 40 to 119 checks before the next target is picked.
        cooldown = 40 + boss.randomSource().m_188503_(80);
        BlockPos home = boss.getHome();
        Vec3 center = home != null ? Vec3.m_82512_(home) : boss.m_20182_();
        double angle = boss.randomSource().m_188500_() * Math.PI * 2.0D;
        double distance = 8.0D + boss.randomSource().m_188500_() * 12.0D;
        double x = center.f_82479_ + Math.cos(angle) * distance;
        double z = center.f_82481_ + Math.sin(angle) * distance;
        // The height comes from the terrain column at the target's x and z, so the target follows
        // the ground.
        double y = boss.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
        if (boss.getPhase().flying()) {
            y += 2.0D + boss.randomSource().m_188500_() * 3.0D;
        } else {
            y += 1.0D;
        }
        target = new Vec3(x, y, z);
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (target == null || boss.isTransforming() || boss.isTalking() || boss.m_5448_() != null) {
            return false;
        }
        // Because runTicks uses post-increment, the goal gives up after 200 checks; it also stops
        // once m_20238_ for the target is 4.0 or less.
        return runTicks++ < 200 && boss.m_20238_(target) > 4.0D;
    }

    @Override
    public void m_8056_() {
        // runTicks is reset here, so each new target gets its own 200-check budget.
        runTicks = 0;
    }

    @Override
    public void m_8037_() {
        if (target == null) {
            return;
        }
        if (boss.getPhase().flying()) {
            boss.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, 0.85D);
        } else {
            boss.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.75D);
        }
        boss.m_21563_().m_24946_(target.f_82479_, target.f_82480_, target.f_82481_);
    }

    @Override
    public void m_8041_() {
        // Clearing the target makes the continue check fail until canUse picks a new one.
        target = null;
        boss.m_21573_().m_26573_();
    }
}
