package morph;

/**
 * Where a dragon morph's eye sits along its body: with EYE_ON_HEAD the camera moves forward from
 * the hitbox centre onto the head.
 */
public final class MorphEyeAnchor {

    private MorphEyeAnchor() {
    }

    /**
     * Head distance from the body centre as a share of the render size, the same ratio the rig
     * bounds use for a dragon's reach ({@link MorphRigBounds#DRAGON_RADIUS_RATIO}).
     */
    private static final double HEAD_RATIO = MorphRigBounds.DRAGON_RADIUS_RATIO;

    /** Blocks to move the eye forward; 0 for a render size that is not positive or not finite. */
    public static double forward(float dragonRenderSize) {
        if (!(dragonRenderSize > 0f) || !Float.isFinite(dragonRenderSize)) return 0.0;
        return dragonRenderSize * HEAD_RATIO;
    }
}
