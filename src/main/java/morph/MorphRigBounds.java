package morph;

import java.util.List;
import java.util.Locale;

/**
 * Parcali/buyuk morph'larin kapsam yaricapi ve kamera tabanlari (Hydra analitik, Ur Ghast sabit, ejderha orantili).
 */
public final class MorphRigBounds {

    public static final String HYDRA = "twilightforest:hydra";
    public static final String UR_GHAST = "twilightforest:ur_ghast";

    public static boolean isPartsMorph(String morphId) {
        // Only the Hydra counts as a parts morph. Ids are compared after trimming and lowercasing.
        return HYDRA.equals(normalize(morphId));
    }

    // ---- Ur Ghast (sabit kamera tabani) ----------------

    public static final double UR_GHAST_CAMERA_FLOOR = 16.0;

    // ---- Hydra (analitik tarama) ---------------------------------------------------------------

    /** Olculen en uzak boyun noktasina eklenen bas payi. */
    public static final double HEAD_PAD = 1.6;
    /** Kamera tabani icin yaricapa eklenen pay. */
    public static final double CAMERA_MARGIN = 2.5;
    /** Boyun salinimi icin taranan tick sayisi. */
    public static final int SWAY_SCAN_TICKS = 420;

    /** Taranacak bakis acilari (derece). */
    private static final double[] LOOK_SCAN_DEGREES = {0.0, 30.0, 45.0, 60.0, -30.0, -45.0, -60.0};

    /** Boyun zincirinin taramasindan bir kez hesaplanan Hydra yaricapi. */
    private static final double HYDRA_RADIUS = measureHydra();

    public static final double DRAGON_RADIUS_RATIO = 0.51;
    /** Render boyutundan kamera yaricapina oran. */
    public static final double DRAGON_CAMERA_RATIO = 0.8925000000000001;
    /** Ejderha kamera tabaninin ust siniri. */
    public static final double DRAGON_MAX_FLOOR = 34.0;

    /** Ejderha render boyutundan kamera tabani; gecersiz boyutta 0. */
    public static double dragonCameraFloor(double renderSize) {
        // The negated comparison also rejects NaN. Example: 20 gives 17.85 + 2.5 = 20.35, while 40
        // gives 38.2, which is capped at 34.
        if (!(renderSize > 0.0) || !Double.isFinite(renderSize)) return 0.0;
        double radius = renderSize * DRAGON_CAMERA_RATIO;
        return Math.min(DRAGON_MAX_FLOOR, radius + CAMERA_MARGIN);
    }

    /**
     * Hitbox boyutlarindan ejderha render boyutu (en fazla 30); gecersiz olcekte 0.
     */
    public static double dragonRenderSizeFromHitbox(double bbWidth, double bbHeight) {
        // Genislik ve yukseklikten gelen olceklerin buyugu alinir.
        double size = Math.max(bbWidth / 0.78, bbHeight / 1.2);
        // Example: width 3.9 and height 3.6 give max(5.0, 3.0) = 5.0, and 5.0 / 0.35 ≈ 14.29. Any
        // scale of 10.5 or more hits the cap of 30.
        if (!(size > 0.0) || !Double.isFinite(size)) return 0.0;
        return Math.min(30.0, size / 0.35);
    }

    private MorphRigBounds() {}

    public static double radius(String morphId) {
        // Only the Hydra has a non-zero radius.
        return HYDRA.equals(normalize(morphId)) ? HYDRA_RADIUS : 0.0;
    }

    public static double cameraFloor(String morphId) {
        // The Ur Ghast floor is checked first. Other ids with radius 0 get 0, not CAMERA_MARGIN.
        if (UR_GHAST.equals(normalize(morphId))) return UR_GHAST_CAMERA_FLOOR;
        double r = radius(morphId);
        return r <= 0.0 ? 0.0 : r + CAMERA_MARGIN;
    }

    public static double nagaTailLength() {
        return 20.4;
    }

    /**
     * Her boyun, her salinim tick'i ve her bakis acisi icin boyun dugumlerinin orijine en buyuk uzakligi + bas payi.
     */
    private static double measureHydra() {
        TwilightForestModelParts.Point spawn = new TwilightForestModelParts.Point(0.0, 0.0, 0.0);
        double max = 0.0;
        // Three necks, each over ticks 0 to 420 inclusive (421 samples) and 7 look angles.
        for (int n = 0; n < 3; n++) {
            TwilightForestModelParts.Point root = TwilightForestModelParts.hydraAttach(spawn, 0.0, n);
            for (int t = 0; t <= SWAY_SCAN_TICKS; t++) {
                List<TwilightForestModelParts.Point> anchors =
                        TwilightForestModelParts.hydraChain(spawn, 0.0, t, n);
                TwilightForestModelParts.Point tip = anchors.get(anchors.size() - 1);
                double pitch = TwilightForestModelParts.hydraHeadPitch(t, n);
                // LOOK_SCAN_DEGREES must be initialized before HYDRA_RADIUS calls this method, so
                // it has to stay declared above that field.
                for (double deg : LOOK_SCAN_DEGREES) {
                    for (TwilightForestModelParts.NeckNode node : TwilightForestModelParts.hydraNeckChain(
                            root, tip, 0.0, deg, pitch, deg)) {
                        TwilightForestModelParts.Point p = node.pos();
                        // The spawn point is the origin, so this is the 3D distance from the
                        // spawn.
                        double d = Math.sqrt(p.x() * p.x() + p.y() * p.y() + p.z() * p.z());
                        if (d > max) max = d;
                    }
                }
            }
        }
        // The head pad is added once, to the overall maximum.
        return max + HEAD_PAD;
    }

    private static String normalize(String morphId) {
        // A null id becomes an empty string, which matches none of the known ids.
        return morphId == null ? "" : morphId.trim().toLowerCase(Locale.ROOT);
    }
}
