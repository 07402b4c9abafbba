package morph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Seats where a carrier holds its prey, measured from the carrier's feet: {@code forward} along
 * the horizontal look, {@code side} along its right-hand perpendicular and {@code up} to the
 * prey's feet. Each seat grows with the prey (forward by its width, up by its height) and has a
 * size tier: the largest prey class it takes (0 small, 1 medium, 2 large).
 */
public final class MorphHoldAnchors {

    private MorphHoldAnchors() {
    }

    /** Which anchor table a carrier uses. */
    public enum Kind {
        HAND, DRAGON, EAGLE, CLAW
    }

    /** The body part that holds the prey; its grip name feeds the grab message. */
    public enum Part {
        MOUTH("MOUTH"),
        FORE_CLAW("CLAW"),
        HIND_CLAW("CLAW"),
        FEET("CLAW"),
        HAND("HAND");

        private final String gripName;

        Part(String gripName) {
            this.gripName = gripName;
        }

        public String gripName() {
            return gripName;
        }
    }

    private static final int TIER_SMALL = 0;
    private static final int TIER_MEDIUM = 1;
    private static final int TIER_LARGE = 2;

    /** Largest prey side (of width and height) that still fits the jaws, as a share of render size. */
    private static final double MOUTH_PREY_RATIO = 0.12;

    /** One seat. */
    public static final class Anchor {
        private final Part part;
        private final double side;
        private final double forwardBase;
        private final double forwardPerWidth;
        private final double upBase;
        private final double upPerHeight;
        private final int tier;

        Anchor(Part part, double side, double forwardBase, double forwardPerWidth,
               double upBase, double upPerHeight, int tier) {
            this.part = part;
            this.side = side;
            this.forwardBase = forwardBase;
            this.forwardPerWidth = forwardPerWidth;
            this.upBase = upBase;
            this.upPerHeight = upPerHeight;
            this.tier = tier;
        }

        public Part part() {
            return part;
        }

        /** Sideways offset; positive is the carrier's right. */
        public double side() {
            return side;
        }

        private int tier() {
            return tier;
        }

        /** Distance ahead of the feet for prey of this width. */
        public double forwardFor(double preyW) {
            return forwardBase + forwardPerWidth * Math.max(0.0, preyW);
        }

        /** Height of the prey's feet above the carrier's feet for prey of this height. */
        public double upFor(double preyH) {
            return upBase + upPerHeight * Math.max(0.0, preyH);
        }
    }

    /**
     * The seats of a carrier. Hands hold in front at chest height; claws hold at the sides; an
     * eagle hangs its prey under its feet in flight. A dragon with a model size holds small
     * enough prey in the jaws ({@link MorphMouthHold}) and anything else in its fore claws
     * (large prey in the hind claws); without a model size it uses the older hitbox mouth.
     */
    public static List<Anchor> anchors(Kind kind, float carrierW, float carrierH, float dragonRenderSize,
                                       double preyW, double preyH, boolean airborne, double speedFactor,
                                       double mouthFlightStretch) {
        double speed = clamp01(speedFactor);
        List<Anchor> out = new ArrayList<>(3);
        switch (kind == null ? Kind.CLAW : kind) {
            case HAND -> out.add(new Anchor(Part.HAND, 0.0,
                    carrierW * 0.5 + 0.80 + 0.35 * speed, 0.5,
                    carrierH * 0.55 + 0.10 * speed, -0.5, TIER_MEDIUM));
            case EAGLE -> out.add(airborne
                    ? new Anchor(Part.FEET, 0.0, 0.15, 0.40, -(1.00 + 0.60 * speed), -0.35, TIER_MEDIUM)
                    : new Anchor(Part.FEET, 0.0, 0.15, 0.40, 0.15, 0.0, TIER_MEDIUM));
            case CLAW -> {
                double up = airborne ? -(0.45 + 0.45 * speed) : 0.15;
                double upPerH = airborne ? -0.15 : 0.0;
                out.add(new Anchor(Part.FORE_CLAW, 0.30, 0.30, 0.45, up, upPerH, TIER_MEDIUM));
                out.add(new Anchor(Part.FORE_CLAW, -0.30, 0.30, 0.45, up, upPerH, TIER_MEDIUM));
            }
            case DRAGON -> {
                if (dragonRenderSize > 0f && Float.isFinite(dragonRenderSize)) {
                    double rs = dragonRenderSize;
                    if (Math.max(preyW, preyH) <= rs * MOUTH_PREY_RATIO) {
                        out.add(new Anchor(Part.MOUTH, 0.0,
                                MorphMouthHold.jawForward(dragonRenderSize, MorphMouthHold.JAW_FORWARD_RATIO,
                                        airborne, speed, mouthFlightStretch),
                                MorphMouthHold.PREY_AHEAD,
                                MorphMouthHold.jawUp(dragonRenderSize, MorphMouthHold.JAW_UP_RATIO, airborne),
                                -0.5, TIER_SMALL));
                    }
                    double clawUp = airborne ? -0.10 : 0.0;
                    double clawUpPerH = airborne ? -1.0 : 0.0;
                    out.add(new Anchor(Part.FORE_CLAW, 0.0, rs * 0.12, 0.5, clawUp, clawUpPerH, TIER_MEDIUM));
                    out.add(new Anchor(Part.HIND_CLAW, 0.0, -rs * 0.04, 0.5, clawUp, clawUpPerH, TIER_LARGE));
                } else {
                    double hang = 0.15 + 0.25 * speed;
                    out.add(new Anchor(Part.MOUTH, 0.0, carrierW * 0.45 + 0.15, 0.35,
                            carrierH * 0.70 - hang, -0.5, TIER_LARGE));
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** A dragon holds in its jaws when it can, otherwise in the first seat; null for an empty list. */
    public static Anchor chooseDragonHold(List<Anchor> anchors) {
        if (anchors == null || anchors.isEmpty()) return null;
        for (Anchor a : anchors) {
            if (a.part() == Part.MOUTH) return a;
        }
        return anchors.get(0);
    }

    /**
     * Among the seats whose tier takes the prey, the one closest to the preferred tier (the first
     * on a tie); when none takes it, the seat of the highest tier. Null for an empty list.
     */
    public static Anchor chooseHold(List<Anchor> anchors, int preySize, int preferredTier) {
        if (anchors == null || anchors.isEmpty()) return null;
        Anchor best = null;
        for (Anchor a : anchors) {
            if (a.tier() < preySize) continue;
            if (best == null || Math.abs(a.tier() - preferredTier) < Math.abs(best.tier() - preferredTier)) {
                best = a;
            }
        }
        if (best != null) return best;
        Anchor top = anchors.get(0);
        for (Anchor a : anchors) {
            if (a.tier() > top.tier()) top = a;
        }
        return top;
    }

    /** Size class of a prey box by its larger side: under 1 small, under 2 medium, else large. */
    public static int preySize(float w, float h) {
        float s = Math.max(w, h);
        if (s < 1.0f) return TIER_SMALL;
        if (s < 2.0f) return TIER_MEDIUM;
        return TIER_LARGE;
    }

    /** The seat tier a carrier reaches for first: eagles and dragons the small seat, hands and claws the medium one. */
    public static int preferredTier(Kind kind) {
        return kind == Kind.EAGLE || kind == Kind.DRAGON ? TIER_SMALL : TIER_MEDIUM;
    }

    /**
     * Shortest distance from the prey's centre to a seat's prey centre, among the seats within
     * {@code range}; NaN when no seat is that close. The look and right vectors are horizontal
     * unit vectors.
     */
    public static double minDistance(List<Anchor> anchors, double baseX, double baseY, double baseZ,
                                     double lookX, double lookZ, double rightX, double rightZ,
                                     double preyX, double preyY, double preyZ, double preyW, double preyH,
                                     double range) {
        if (anchors == null) return Double.NaN;
        double best = Double.NaN;
        for (Anchor a : anchors) {
            double fwd = a.forwardFor(preyW);
            double x = baseX + lookX * fwd + rightX * a.side();
            double y = baseY + a.upFor(preyH) + Math.max(0.0, preyH) * 0.5;
            double z = baseZ + lookZ * fwd + rightZ * a.side();
            double dx = preyX - x, dy = preyY - y, dz = preyZ - z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > range) continue;
            if (Double.isNaN(best) || d < best) best = d;
        }
        return best;
    }

    private static double clamp01(double v) {
        if (!(v > 0.0)) return 0.0;
        return Math.min(1.0, v);
    }
}
