package morph;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Mowzie's Mobs morph bodies (client). The player's attack swing plays the mob's melee animation
 * through its static animation constants ({@link ModdedMorphAnimationBridge#playExactAnimation}),
 * and two diagnostics report on the walk pin: {@link #checkPinRan} logs once when Mowzie bodies
 * were held many times without the hold hook ever blocking a move, and
 * {@link #autoWalkDiagnostics} traces walk state when {@code -Dmorphsofpkg.walkTrace} is set.
 */
public final class MowzieAnimationBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String NAMESPACE = "mowziesmobs";

    /** Read once at class load; any value enables the trace. */
    private static final boolean WALK_TRACE = System.getProperty("morphsofpkg.walkTrace") != null;
    private static final int TRACE_INTERVAL = 20;

    /** Held begins after which a hook that never blocked anything is reported. */
    private static final long PIN_CHECK_AFTER = 200L;

    /** Melee animations, first one the body has wins. */
    private static final List<String> MELEE_ANIMATIONS =
            List.of("ATTACK_ANIMATION", "SWIPE_ANIMATION", "BITE_ANIMATION", "SLAM_ANIMATION");

    /** Whether the player was swinging last tick, per player entity id. */
    private static final Map<Integer, Boolean> SWINGING = new ConcurrentHashMap<>();
    private static final Set<String> PIN_REPORTED = ConcurrentHashMap.newKeySet();

    private MowzieAnimationBridge() {
    }

    /** Plays the melee animation on the rising edge of the player's swing. */
    public static void onTick(Player player, LivingEntity fake) {
        if (player == null || !isMowzieMorph(fake)) {
            return;
        }
        boolean swinging = player.f_20911_;
        Boolean was = SWINGING.put(player.m_19879_(), swinging);
        if (swinging && !Boolean.TRUE.equals(was)) {
            for (String name : MELEE_ANIMATIONS) {
                if (ModdedMorphAnimationBridge.playExactAnimation(fake, name)) {
                    break;
                }
            }
        }
    }

    /** Logs once per body type; holds that block nothing are normal for mobs that stand still. */
    public static void checkPinRan(Player player, LivingEntity fake) {
        if (player == null || !isMowzieMorph(fake)) {
            return;
        }
        if (MorphHeldStill.heldSessions() < PIN_CHECK_AFTER || MorphHeldStill.blockedMoves() > 0) {
            return;
        }
        String type = String.valueOf(EntityType.m_20613_(fake.m_6095_()));
        if (PIN_REPORTED.add(type)) {
            LOGGER.info("[MorphWalk] {} held {} times and the hold hook has not blocked a move yet",
                    type, MorphHeldStill.heldSessions());
        }
    }

    /** Every 20 ticks with the trace on: player and body motion and the walk decisions. */
    public static void autoWalkDiagnostics(Player player, LivingEntity fake) {
        if (!WALK_TRACE || player == null || !isMowzieMorph(fake) || player.f_19797_ % TRACE_INTERVAL != 0) {
            return;
        }
        Vec3 pd = player.m_20184_();
        Vec3 fd = fake.m_20184_();
        LOGGER.info(String.format(Locale.ROOT,
                "[MorphWalk] %s player=(%.3f, %.3f, %.3f) body=(%.3f, %.3f, %.3f) moving=%s airborne=%s walkCycle=%s held=%s",
                EntityType.m_20613_(fake.m_6095_()), pd.f_82479_, pd.f_82480_, pd.f_82481_,
                fd.f_82479_, fd.f_82480_, fd.f_82481_, MowzieWalkState.isMoving(pd),
                MowzieWalkState.isAirborne(player), MowzieWalkState.shouldWalkCycle(player),
                MorphHeldStill.blocksMovement(fake)));
    }

    /** A body of the mowziesmobs namespace. */
    public static boolean isMowzieMorph(LivingEntity fake) {
        if (fake == null) {
            return false;
        }
        try {
            ResourceLocation key = EntityType.m_20613_(fake.m_6095_());
            return key != null && NAMESPACE.equals(key.m_135827_());
        } catch (Throwable t) {
            return false;
        }
    }
}
