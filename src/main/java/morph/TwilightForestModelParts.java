package morph;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry of the Twilight Forest multi-part morphs (naga segments, hydra heads and necks):
 * no game classes, so MorphRigBounds can measure the hydra on either side and TwilightForestParts
 * places the parts each frame.
 *
 * <p>Yaws follow Minecraft's convention: yaw 0 looks along +Z and yaw 90 along -X, so the forward
 * direction of a yaw is (-sin, 0, cos) and its left is (cos, 0, sin). Pitch is positive looking
 * down. Hydra heads are numbered 0 (middle), 1 (left) and 2 (right).</p>
 */
public final class TwilightForestModelParts {

    /** A point in world space. */
    public record Point(double x, double y, double z) {}

    /** One neck node: where it sits and how it is turned (degrees). */
    public record NeckNode(Point pos, double yaw, double pitch) {}

    /** Naga: the most segments drawn behind the player (12 x 1.7 = MorphRigBounds.nagaTailLength). */
    private static final int NAGA_MAX_SEGMENTS = 12;
    /** Naga: the fewest segments drawn while the player lives. */
    private static final int NAGA_MIN_SEGMENTS = 2;

    /** Hydra: heads drawn. */
    private static final int HYDRA_HEADS = 3;
    /** Hydra: anchor points per head chain, root and tip included. */
    private static final int HYDRA_CHAIN_POINTS = 5;
    /** Hydra: neck nodes per head, the first one at the head. */
    private static final int HYDRA_NECK_NODES = 5;

    /** Neck roots on the body: {left, forward, up} per head, in blocks. */
    private static final double[][] ATTACH = {
            {0.0, 1.0, 2.5},
            {1.5, 0.8, 2.3},
            {-1.5, 0.8, 2.3}};
    /** Resting head positions: {left, forward, up} per head, in blocks. */
    private static final double[][] REST = {
            {0.0, 3.5, 4.5},
            {2.5, 3.0, 4.0},
            {-2.5, 3.0, 4.0}};
    /** Yaw spread of the heads around the look, in degrees. */
    private static final double[] SPREAD = {0.0, 20.0, -20.0};
    /** Sway phase per head, so the three heads never move in step. */
    private static final double[] PHASE = {0.0, 2.1, 4.2};

    /** Sway: radians per tick and reach in blocks. */
    private static final double SWAY_SPEED = 0.06;
    private static final double SWAY_SIDE = 0.4;
    private static final double SWAY_UP = 0.3;
    /** Neck arch: height of the neck's middle above the straight line, in blocks. */
    private static final double NECK_ARCH = 1.0;
    /** Neck bow towards the look side at a 90 degree view angle, in blocks. */
    private static final double NECK_BEND = 1.2;
    /** Head yaw sway and pitch bob, in degrees. */
    private static final double HEAD_YAW_SWAY = 6.0;
    private static final double HEAD_PITCH_REST = 10.0;
    private static final double HEAD_PITCH_BOB = 8.0;

    private TwilightForestModelParts() {}

    // ── naga ────────────────────────────────────────────────────────────────

    /**
     * Segments in proportion to health, as the naga loses segments when hurt: full health draws
     * all 12, any life left at least 2, no life none. An unknown maximum counts as full health.
     */
    public static int nagaSegmentCount(float health, float maxHealth) {
        if (!(health > 0.0F)) return 0;
        if (!(maxHealth > 0.0F)) return NAGA_MAX_SEGMENTS;
        int n = (int) Math.ceil(NAGA_MAX_SEGMENTS * Math.min(1.0F, health / maxHealth));
        return Math.max(NAGA_MIN_SEGMENTS, Math.min(NAGA_MAX_SEGMENTS, n));
    }

    /**
     * Rope step: the point {@code spacing} away from {@code ahead}, in the direction of
     * {@code current}. A current point on top of the ahead point has no direction and stays.
     */
    public static Point follow(Point ahead, Point current, double spacing) {
        double dx = current.x() - ahead.x();
        double dy = current.y() - ahead.y();
        double dz = current.z() - ahead.z();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6) return current;
        double k = spacing / len;
        return new Point(ahead.x() + dx * k, ahead.y() + dy * k, ahead.z() + dz * k);
    }

    /** The yaw looking from {@code from} towards {@code to} (height ignored). */
    public static double yawTo(Point from, Point to) {
        return Math.toDegrees(Math.atan2(-(to.x() - from.x()), to.z() - from.z()));
    }

    /** {@code p} moved towards or away from {@code origin} by {@code scale}. */
    public static Point scaled(Point origin, Point p, double scale) {
        return new Point(origin.x() + (p.x() - origin.x()) * scale,
                origin.y() + (p.y() - origin.y()) * scale,
                origin.z() + (p.z() - origin.z()) * scale);
    }

    // ── hydra ───────────────────────────────────────────────────────────────

    /** The layout slot of the creature's i-th head container: the three slots repeat. */
    public static int hydraDrawnIndex(int i) {
        return Math.floorMod(i, HYDRA_HEADS);
    }

    /** Where the head's neck leaves the body. */
    public static Point hydraAttach(Point origin, double bodyYaw, int head) {
        double[] a = ATTACH[slot(head)];
        return local(origin, bodyYaw, a[0], a[1], a[2]);
    }

    /**
     * Anchor points from the neck root to the head, root first and head last. The head swings
     * slowly from side to side and up and down around its resting place.
     */
    public static List<Point> hydraChain(Point origin, double bodyYaw, int tick, int head) {
        int s = slot(head);
        double phase = tick * SWAY_SPEED + PHASE[s];
        double[] r = REST[s];
        Point root = hydraAttach(origin, bodyYaw, head);
        Point tip = local(origin, bodyYaw, r[0] + Math.sin(phase) * SWAY_SIDE, r[1],
                r[2] + Math.sin(phase * 0.7) * SWAY_UP);
        List<Point> chain = new ArrayList<>(HYDRA_CHAIN_POINTS);
        for (int i = 0; i < HYDRA_CHAIN_POINTS; i++) {
            chain.add(lerp(root, tip, i / (double) (HYDRA_CHAIN_POINTS - 1)));
        }
        return chain;
    }

    /** The head's yaw: the look, spread per head, with a slow sway. */
    public static double hydraHeadYaw(double bodyYaw, float headYaw, int head, int tick) {
        int s = slot(head);
        return headYaw + SPREAD[s] + Math.sin(tick * SWAY_SPEED * 0.8 + PHASE[s]) * HEAD_YAW_SWAY;
    }

    /** The head's pitch: slightly down, bobbing slowly. */
    public static double hydraHeadPitch(int tick, int head) {
        return HEAD_PITCH_REST + Math.sin(tick * SWAY_SPEED * 1.3 + PHASE[slot(head)]) * HEAD_PITCH_BOB;
    }

    /**
     * The neck from root to tip as nodes, the first at the tip (where the head is drawn) and each
     * next one a step further back towards the root. The neck arches up and bows towards the side
     * the head looks to ({@code viewAngle}, head yaw relative to the body). Each node faces along
     * the neck; the first takes the head's yaw and pitch; a node on a vertical stretch keeps
     * {@code bodyYaw}.
     */
    public static List<NeckNode> hydraNeckChain(Point root, Point tip, double bodyYaw,
                                                double headYaw, double headPitch, double viewAngle) {
        double hx = tip.x() - root.x();
        double hz = tip.z() - root.z();
        double hLen = Math.sqrt(hx * hx + hz * hz);
        // Left of the root-to-tip direction; no horizontal run gives no bow.
        double lx = hLen < 1.0e-6 ? 0.0 : -hz / hLen;
        double lz = hLen < 1.0e-6 ? 0.0 : hx / hLen;
        double bend = Math.sin(Math.toRadians(viewAngle)) * NECK_BEND;
        Point mid = lerp(root, tip, 0.5);
        Point control = new Point(mid.x() + lx * bend, mid.y() + NECK_ARCH, mid.z() + lz * bend);

        List<NeckNode> nodes = new ArrayList<>(HYDRA_NECK_NODES);
        for (int k = 0; k < HYDRA_NECK_NODES; k++) {
            double s = 1.0 - k / (double) HYDRA_NECK_NODES;
            Point pos = bezier(root, control, tip, s);
            if (k == 0) {
                nodes.add(new NeckNode(pos, headYaw, headPitch));
                continue;
            }
            // Tangent of the quadratic curve at s.
            double tx = 2 * (1 - s) * (control.x() - root.x()) + 2 * s * (tip.x() - control.x());
            double ty = 2 * (1 - s) * (control.y() - root.y()) + 2 * s * (tip.y() - control.y());
            double tz = 2 * (1 - s) * (control.z() - root.z()) + 2 * s * (tip.z() - control.z());
            double flat = Math.sqrt(tx * tx + tz * tz);
            double yaw = flat < 1.0e-6 ? bodyYaw : Math.toDegrees(Math.atan2(-tx, tz));
            double pitch = -Math.toDegrees(Math.atan2(ty, flat));
            nodes.add(new NeckNode(pos, yaw, pitch));
        }
        return nodes;
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static int slot(int head) {
        return Math.floorMod(head, HYDRA_HEADS);
    }

    /** origin + left * l + forward * f + up * u for the yaw. */
    private static Point local(Point origin, double yaw, double l, double f, double u) {
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        return new Point(origin.x() + cos * l - sin * f, origin.y() + u, origin.z() + sin * l + cos * f);
    }

    private static Point lerp(Point a, Point b, double t) {
        return new Point(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t);
    }

    private static Point bezier(Point a, Point c, Point b, double s) {
        double u = 1 - s;
        return new Point(u * u * a.x() + 2 * u * s * c.x() + s * s * b.x(),
                u * u * a.y() + 2 * u * s * c.y() + s * s * b.y(),
                u * u * a.z() + 2 * u * s * c.z() + s * s * b.z());
    }
}
