/*
 * Pure math that turns a morph's hitbox size into a view scale factor and keeps eye heights inside
 * the body. effectiveSize or bodySize yields a size in blocks, and multiplier maps it to a factor
 * of at least 1. eyeCap and eyeFloor then bound the eye height from above and below.
 */
package morph;

public final class MorphViewScale {
    public static final double BASE_HEIGHT = 1.8;
    public static final double WIDTH_WEIGHT = 1.35;

    public static final double CURVE_K = 0.45;

    public static final double BODY_MIN_BLOCKS = 1.0;
    public static final double BODY_MAX_BLOCKS = 5.0;

    public static final double MIN_EYE = 0.1;

    public static final double EYE_MIN_RATIO = 0.4;

    public static final double EYE_LIFT_RATIO = 0.75;

    private MorphViewScale() {}

    public static double effectiveSize(double width, double height) {
        double w = Math.max(0.0, width);
        double h = Math.max(0.0, height);
        // Width counts 1.35 times: width 2 and height 1 give max(1, 2.7) = 2.7.
        return Math.max(h, w * WIDTH_WEIGHT);
    }

    // Grows logarithmically above player height, clamped to [1, maxScale]
    public static double multiplier(double size, double strength, double maxScale) {
        double s = Math.max(0.0, size);
        double ceiling = Math.max(1.0, maxScale);
        if (s <= BASE_HEIGHT) {
            return 1.0;
        }
        double k = CURVE_K * Math.max(0.0, strength);
        // Example: size 3.6 with strength 1 gives 1 + 0.45 * ln 2, about 1.31. A maxScale below 1
        // is raised to 1, and the result is then exactly 1.
        double raw = 1.0 + k * Math.log(s / BASE_HEIGHT);
        return Math.max(1.0, Math.min(raw, ceiling));
    }

    public static double bodySize(double boxHeight) {
        return Math.max(BODY_MIN_BLOCKS, Math.min(BODY_MAX_BLOCKS, boxHeight));
    }

    public static double bodyFactor(double boxHeight, double strength, double maxScale) {
        return multiplier(bodySize(boxHeight), strength, maxScale);
    }

    public static double eyeCap(double wanted, double morphHeight, double liveHitboxHeight) {
        double cap = morphHeight > 0.0 ? morphHeight : Math.max(MIN_EYE, liveHitboxHeight);
        // Keeps the eye 0.01 below the cap and never under MIN_EYE, so wanted 2.0 with morph
        // height 1.5 gives 1.49. A morph height of 0 or less switches the cap to the live hitbox
        // height.
        return Math.max(MIN_EYE, Math.min(wanted, Math.max(MIN_EYE, cap - 0.01)));
    }

    // Lifts eyes that sit too low in the body
    public static double eyeFloor(double eyeHeight, double morphHeight) {
        if (morphHeight <= 0.0) {
            return eyeHeight;
        }
        // Example: with height 2, an eye at 0.5 is below 0.8 (40%), so it moves to 1.5 (75%).
        if (eyeHeight >= morphHeight * EYE_MIN_RATIO) {
            return eyeHeight;
        }
        return morphHeight * EYE_LIFT_RATIO;
    }
}
