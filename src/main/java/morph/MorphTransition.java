package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;

/**
 * Client-side transformation animations, one per player. start is called with the form being left
 * just before the local capability changes; the animation then runs for a fixed number of client
 * ticks in the transform style the player has at that moment.
 */
public final class MorphTransition {

    /** Length of one transformation, in client ticks (2 s). */
    private static final int DURATION_TICKS = 40;

    /** The form being left, the style picked at start, and the ticks run so far. */
    private static final class Transition {
        final EntityType<?> fromType;
        final MorphVariant fromVariant;
        final PlayerMorphData fromPlayer;
        final int style;
        int ticks = 0;

        Transition(EntityType<?> fromType, MorphVariant fromVariant, PlayerMorphData fromPlayer, int style) {
            this.fromType = fromType;
            this.fromVariant = fromVariant;
            this.fromPlayer = fromPlayer;
            this.style = style;
        }
    }

    private static final Map<UUID, Transition> ACTIVE = new ConcurrentHashMap<>();

    private MorphTransition() {}

    /** Starts (or restarts) a transition out of a mob form; the variant may be null. */
    public static void start(UUID playerId, EntityType<?> fromType, MorphVariant fromVariant) {
        if (playerId == null) return;
        ACTIVE.put(playerId, new Transition(fromType, fromVariant, null,
                MorphTransformStyle.getEffective(playerId)));
    }

    /**
     * Starts (or restarts) a transition out of a player form; the player's own profile when leaving
     * the unmorphed form.
     */
    public static void start(UUID playerId, PlayerMorphData fromPlayer) {
        if (playerId == null) return;
        ACTIVE.put(playerId, new Transition(null, null, fromPlayer,
                MorphTransformStyle.getEffective(playerId)));
    }

    public static boolean isActive(UUID playerId) {
        return playerId != null && ACTIVE.containsKey(playerId);
    }

    /** 0 at the start, towards 1 at the end; 0 when no transition runs. */
    public static float getProgress(UUID playerId) {
        Transition t = playerId == null ? null : ACTIVE.get(playerId);
        return t == null ? 0f : Math.min(1f, t.ticks / (float) DURATION_TICKS);
    }

    /** Advances every transition by one client tick and drops the finished ones. */
    public static void tickAll() {
        ACTIVE.values().removeIf(t -> ++t.ticks >= DURATION_TICKS);
    }

    public static void clear(UUID playerId) {
        if (playerId != null) ACTIVE.remove(playerId);
    }
}
