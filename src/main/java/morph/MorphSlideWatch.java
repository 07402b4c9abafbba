package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Runs right after a mob body's own entity tick. Before that tick the body is put on its player
 * and given the player's motion, so afterwards it may be away from the player by at most that
 * motion. A body further away than that (plus a small tolerance) moved on its own: pushed by a
 * fluid, its own movement code or a collision. Such a slide is undone by putting the body back on
 * its player with no distance walked. A body that keeps sliding for a second is reported once per
 * entity type.
 */
public final class MorphSlideWatch {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Horizontal distance, in blocks, a body may stray beyond the player's own motion. */
    private static final double SLIDE_TOLERANCE = 0.1D;
    /** Consecutive sliding ticks after which the type is reported. */
    private static final int REPORT_AFTER_TICKS = 20;

    /** Consecutive sliding ticks per player. */
    private static final Map<UUID, Integer> SLIDING = new ConcurrentHashMap<>();
    private static final Set<EntityType<?>> REPORTED = ConcurrentHashMap.newKeySet();

    private MorphSlideWatch() {}

    public static void tick(Player player, LivingEntity fake) {
        if (player == null || fake == null) return;
        UUID id = player.m_20148_();
        Vec3 motion = player.m_20184_();
        double allowed = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_)
                + SLIDE_TOLERANCE;
        double dx = fake.m_20185_() - player.m_20185_();
        double dz = fake.m_20189_() - player.m_20189_();
        if (dx * dx + dz * dz <= allowed * allowed) {
            SLIDING.remove(id);
            return;
        }
        fake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        MowzieWalkState.refreshOldPosition(fake);
        int ticks = SLIDING.merge(id, 1, Integer::sum);
        if (ticks == REPORT_AFTER_TICKS && REPORTED.add(fake.m_6095_())) {
            LOGGER.info("[Morph] body {} keeps sliding away from its player; it is held in place",
                    EntityType.m_20613_(fake.m_6095_()));
        }
    }

    public static void forget(UUID playerId) {
        if (playerId != null) SLIDING.remove(playerId);
    }
}
