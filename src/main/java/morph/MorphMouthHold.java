package morph;

/**
 * Geometry of prey held in a dragon's jaws, measured from the carrier's feet along its
 * horizontal look. Model lengths are shares of the dragon's render size: the jaw sits
 * {@link #JAW_FORWARD_RATIO} ahead and {@link #JAW_UP_RATIO} up. In flight the neck reaches out
 * with speed (by the stretch setting) and the head drops to body height.
 */
public final class MorphMouthHold {

    private MorphMouthHold() {
    }

    /** Jaw distance ahead of the body centre, as a share of the render size. */
    static final double JAW_FORWARD_RATIO = MorphRigBounds.DRAGON_RADIUS_RATIO;
    /** Jaw height above the feet, as a share of the render size. */
    static final double JAW_UP_RATIO = 0.21;
    /** Share of the jaw height kept in flight, where the head is level with the body. */
    private static final double FLIGHT_JAW_DROP = 0.75;
    /** Share of the prey's width that hangs ahead of the jaw. */
    static final double PREY_AHEAD = 0.25;

    /** Legacy hitbox of a dragon per unit of render size (same ratios as MorphRigBounds' inverse). */
    private static final double HITBOX_WIDTH_PER_SIZE = 0.78 * 0.35;
    private static final double HITBOX_HEIGHT_PER_SIZE = 1.2 * 0.35;

    private static double size(float renderSize) {
        return renderSize > 0f && Float.isFinite(renderSize) ? renderSize : 0.0;
    }

    private static double clamp01(double v) {
        if (!(v > 0.0)) return 0.0;
        return Math.min(1.0, v);
    }

    /**
     * Jaw distance ahead: {@code renderSize * ratio}, stretched in flight by up to
     * {@code stretch} at full speed.
     */
    public static double jawForward(float renderSize, double ratio, boolean airborne, double speedFactor,
                                    double stretch) {
        double base = size(renderSize) * ratio;
        if (!airborne) return base;
        return base * (1.0 + clamp01(stretch) * clamp01(speedFactor));
    }

    /** Jaw height above the feet: {@code renderSize * ratio}, lowered in flight. */
    public static double jawUp(float renderSize, double ratio, boolean airborne) {
        double up = size(renderSize) * ratio;
        return airborne ? up * FLIGHT_JAW_DROP : up;
    }

    /** Distance ahead of the prey's centre: the jaw plus a quarter of the prey's width. */
    public static double preyForward(float renderSize, double preyW, boolean airborne, double speedFactor,
                                     double stretch) {
        return jawForward(renderSize, JAW_FORWARD_RATIO, airborne, speedFactor, stretch)
                + Math.max(0.0, preyW) * PREY_AHEAD;
    }

    /** Height of the prey's feet that puts its centre at the jaw. */
    public static double preyCenterUp(float renderSize, double preyH, boolean airborne) {
        return jawUp(renderSize, JAW_UP_RATIO, airborne) - Math.max(0.0, preyH) * 0.5;
    }

    /**
     * The older placement from the hitbox alone, {forward, up}: the hitbox the render size gives,
     * then 0.45 of its width plus 0.35 of the prey's width plus 0.15 ahead, and the prey hanging
     * from 0.70 of its height.
     */
    public static double[] legacyHitboxMouth(float renderSize, double preyW, double preyH) {
        double w = size(renderSize) * HITBOX_WIDTH_PER_SIZE;
        double h = size(renderSize) * HITBOX_HEIGHT_PER_SIZE;
        double forward = w * 0.45 + Math.max(0.0, preyW) * 0.35 + 0.15;
        double up = h * 0.70 - Math.max(0.0, preyH) * 0.5 - 0.15;
        return new double[]{forward, up};
    }
}
