package morph;

import java.util.List;

/**
 * Fitting big morph hitboxes into tight spaces (CLIP_FIT): the box is squeezed in steps from its
 * full size toward a floor size until it fits, and a carried mob is lifted in steps until its box
 * is free. The rules are pure, so the same inputs always give the same size.
 */
public final class MorphClipFit {

    private MorphClipFit() {
    }

    /** Squeeze fractions from the full box (0) to the floor box (1). */
    public static final double[] SQUEEZE_STEPS = {0.0, 0.25, 0.5, 0.75, 1.0};

    private static final List<String> SQUEEZE_STEP_NAMES = List.of("full", "quarter", "half", "three_quarters", "floor");

    /** Lifts tried, in blocks, for a carried mob whose spot is blocked. */
    public static final double[] HOLD_LIFT_STEPS = {0.0, 0.25, 0.5, 0.75, 1.0};

    /** Gap kept between a moved eye and the block in front of it. */
    private static final double FORWARD_MARGIN = 0.05;

    /**
     * Width at squeeze fraction {@code t} (clamped to 0..1): from the full width toward the floor
     * width. A box already narrower than the floor keeps its width.
     */
    public static double widthAt(float fullW, float floorW, double t) {
        return toward(fullW, floorW, t);
    }

    /** Height at squeeze fraction {@code t}, as {@link #widthAt}; squeezing never makes a box taller. */
    public static double heightAt(float fullH, float floorH, double t) {
        return toward(fullH, floorH, t);
    }

    private static double toward(float full, float floor, double t) {
        if (floor >= full) return full;
        double f = Double.isNaN(t) ? 0.0 : Math.max(0.0, Math.min(1.0, t));
        return full + (floor - full) * f;
    }

    /** The least squeeze that fits; the strongest squeeze when none fits. */
    public static int chooseSqueeze(boolean[] fits) {
        int last = SQUEEZE_STEPS.length - 1;
        if (fits == null) return last;
        for (int i = 0; i < fits.length && i <= last; i++) {
            if (fits[i]) return i;
        }
        return last;
    }

    /** Names of the squeeze steps, in step order (for the hitbox debug log). */
    public static List<String> squeezeStepNames() {
        return SQUEEZE_STEP_NAMES;
    }

    /** The lowest free lift; step 0 (no lift) when none is free. */
    public static int chooseHoldStep(boolean[] free) {
        if (free == null) return 0;
        for (int i = 0; i < free.length && i < HOLD_LIFT_STEPS.length; i++) {
            if (free[i]) return i;
        }
        return 0;
    }

    /** Lift of a step in blocks; steps outside the table give 0. */
    public static double holdLift(int step) {
        if (step < 0 || step >= HOLD_LIFT_STEPS.length) return 0.0;
        return HOLD_LIFT_STEPS[step];
    }

    /**
     * How far forward the eye may move: all of {@code wanted} when the way is free that far,
     * otherwise up to a small gap before the obstacle, never below 0.
     */
    public static double clampForward(double wanted, double free) {
        if (!(wanted > 0.0)) return 0.0;
        if (free >= wanted) return wanted;
        return Math.max(0.0, Math.min(wanted, free - FORWARD_MARGIN));
    }
}
