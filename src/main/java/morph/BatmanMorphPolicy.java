package morph;

/**
 * Pure data/policy for the B.A.T.M.A.N. mod's morphs: namespace check, ability cooldown, the
 * balanced walking speed and the body and model boxes. No per-mob rows are known to the checkout,
 * so every path takes the defaults: the mob's own speed and size, and a 6 second cooldown.
 */
public final class BatmanMorphPolicy {

    private BatmanMorphPolicy() {}

    /** Namespace of the B.A.T.M.A.N. mod. */
    public static final String NAMESPACE = "batman";

    /** Cooldown of an ability a path uses when it has no row of its own. */
    private static final int DEFAULT_COOLDOWN_SECONDS = 6;

    /** Null-safe exact namespace match. */
    public static boolean isBatman(String namespace) {
        return NAMESPACE.equals(namespace);
    }

    /** Cooldown in seconds of the path's ability. */
    public static int abilityCooldownSeconds(String path) {
        return DEFAULT_COOLDOWN_SECONDS;
    }

    /** Balanced walking speed of the path; 0 or less keeps the mob's own speed. */
    public static double balancedSpeed(String path) {
        return 0.0;
    }

    /** Body {width, height, eyeHeight} of the path; null keeps the mob's own size. */
    public static float[] dimensions(String path) {
        return null;
    }

    /** Menu model box {horizontal, height, middle} of the path; null uses the dimension path. */
    public static float[] modelBox(String path) {
        return null;
    }
}
