package morph;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the blocks that Mowzie's block swappers move aside from snapping back while a Sculptor
 * morph tunnels through them. The {@code @Pseudo} mixin on {@code EntityBlockSwapper.canRestoreBlock}
 * asks {@link #holdsForSwapper}; a held swapper restores its block once the tunnelling stops.
 */
public final class MorphTunnelHold {

    private MorphTunnelHold() {}

    /** Reach around a swapper within which a tunnelling morph holds it, in blocks. */
    private static final double HOLD_RADIUS = 3.0;

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Set once the mixin has run, so the hold is known to be wired in. */
    private static volatile boolean mixinApplied;

    /** Records that the swapper mixin ran; the first call logs that the hold is active. */
    public static void markMixinApplied() {
        if (mixinApplied) return;
        mixinApplied = true;
        LOGGER.info("[Morph] Mowzie block swapper hold is active.");
    }

    /**
     * True when a player in the Sculptor morph who is tunnelling stands within
     * {@link #HOLD_RADIUS} blocks of the swapper.
     */
    public static boolean holdsForSwapper(Entity blockSwapper) {
        if (blockSwapper == null || blockSwapper.m_9236_() == null) return false;
        try {
            List<Player> near = blockSwapper.m_9236_().m_6443_(Player.class,
                    blockSwapper.m_20191_().m_82400_(HOLD_RADIUS),
                    p -> p.m_6084_() && SculptorGeomancy.isTunneling(p));
            return !near.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }
}
