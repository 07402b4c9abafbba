package morph;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Walk-cycle pacing for a mob body on land. A morphed player walks at the mob's AI walking pace
 * (MorphSpeedPolicy's walk factors), faster than the mob's own wandering stroll. The body's legs
 * are scaled by stroll / walk, so they keep the stride the mob has when it strolls instead of
 * paddling faster with the extra speed.
 */
public final class MorphWalkPacing {

    /** Scale per lowercase entity id; the tables are fixed, so each id is worked out once. */
    private static final Map<String, Double> CACHE = new ConcurrentHashMap<>();

    private MorphWalkPacing() {}

    /** 1.0 for an empty id and for ids in no table; a missing factor counts as 1.0. */
    public static double landWalkScale(String entityId) {
        if (entityId == null) return 1.0D;
        String id = entityId.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return 1.0D;
        return CACHE.computeIfAbsent(id, MorphWalkPacing::compute);
    }

    private static double compute(String id) {
        Double walk = MorphSpeedPolicy.aiWalkFactors().get(id);
        if (walk == null) walk = MorphSpeedPolicy.moddedWalkFactors().get(id);
        int colon = id.indexOf(':');
        // A namespace-wide entry counts only after both exact tables missed, as in MorphSpeedPolicy.
        if (walk == null && colon > 0) walk = MorphSpeedPolicy.moddedWalkFactors().get(id.substring(0, colon) + ":*");
        double stroll = MorphSpeedPolicy.strollWalkFactors().getOrDefault(id, 1.0D);
        if (walk == null) walk = 1.0D;
        if (walk <= 0.0D || stroll <= 0.0D) return 1.0D;
        // Example: cow walks at 2.0 and strolls at 1.0, so its legs run at half the player's cycle.
        return stroll / walk;
    }
}
