package morph;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Walk state of a client-side morph body (the fake mob that follows the player). The fake runs its
 * own entity tick for its animations, so its AI and move control would otherwise walk it around on
 * their own; these helpers keep its movement tied to the player's. Mowzie's mobs drive their walk
 * animation from their own movement, which is where the name comes from, but the rules apply to
 * every fake body. Plain vanilla state only.
 */
public final class MowzieWalkState {

    /**
     * Horizontal speed squared below which the player counts as standing; the same threshold the
     * vanilla walk animation uses.
     */
    private static final double MOVING_SQR = 2.5E-7;

    private MowzieWalkState() {
    }

    /** Horizontal motion only; null counts as standing. */
    public static boolean isMoving(Vec3 delta) {
        if (delta == null) return false;
        return delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ > MOVING_SQR;
    }

    /** Off the ground, out of water and not riding. */
    public static boolean isAirborne(Player player) {
        return player != null && !player.m_20096_() && !player.m_20069_() && !player.m_20159_();
    }

    /**
     * Air walking: while flying (creative flight or elytra) and moving the legs keep their walk
     * cycle; a jump or fall keeps the body's own airborne pose.
     */
    public static boolean shouldWalkCycle(Player player) {
        if (player == null) return false;
        boolean flying = player.m_150110_().f_35935_ || player.m_21255_();
        return flying && isMoving(player.m_20184_());
    }

    /** Stops the body's own path and movement inputs; the player moves it instead. */
    public static void clearAiIntent(LivingEntity fake) {
        if (fake == null) return;
        try {
            fake.f_20900_ = 0f;
            fake.f_20901_ = 0f;
            fake.f_20902_ = 0f;
            fake.m_6862_(false);
            if (fake instanceof Mob mob && mob.m_21573_() != null) {
                mob.m_21573_().m_26573_();
            }
        } catch (Throwable ignored) {
        }
    }

    /** A mob body holds still while the player stands. */
    public static boolean shouldHoldNav(LivingEntity fake, Player player) {
        return fake instanceof Mob && player != null && !isMoving(player.m_20184_());
    }

    /** Points the move control at the body's own position with speed 0. */
    public static void holdMovementController(LivingEntity fake) {
        if (!(fake instanceof Mob mob)) return;
        try {
            if (mob.m_21566_() != null) {
                mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes what would read as walking: horizontal motion and the step from the old position.
     * Vertical motion stays.
     */
    public static void neutralizeApparentMovement(LivingEntity fake) {
        if (fake == null) return;
        Vec3 d = fake.m_20184_();
        fake.m_20334_(0.0, d == null ? 0.0 : d.f_82480_, 0.0);
        refreshOldPosition(fake);
    }

    /** Previous-tick positions equal to the current one, so no distance was walked this tick. */
    public static void refreshOldPosition(LivingEntity fake) {
        if (fake == null) return;
        fake.f_19854_ = fake.m_20185_();
        fake.f_19855_ = fake.m_20186_();
        fake.f_19856_ = fake.m_20189_();
        fake.f_19790_ = fake.m_20185_();
        fake.f_19791_ = fake.m_20186_();
        fake.f_19792_ = fake.m_20189_();
    }

    /** A morph body known to {@link MorphHeldStill}. */
    public static boolean isFakeMorph(Entity entity) {
        return MorphHeldStill.isFake(entity);
    }
}
