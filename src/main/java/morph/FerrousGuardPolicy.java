package morph;

/**
 * Pure rules for the Ferrous Wroughtnaut morph's rear armour: for a short window after each swing
 * the morph's back is armoured, and hits from behind are blocked.
 */
public final class FerrousGuardPolicy {

    private FerrousGuardPolicy() {}

    /**
     * Cosine of the widest angle, measured from straight behind, that still counts as a rear
     * hit: 60 degrees on each side.
     */
    private static final double REAR_COS = 0.5;

    /**
     * Whether an attacker at the horizontal offset (dx, dz) from the player stands behind the
     * player looking along {@code playerYaw}. An attacker exactly above or below is not behind.
     */
    public static boolean isRearHit(double dx, double dz, float playerYaw) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-6) return false;
        double yaw = Math.toRadians(playerYaw);
        // Minecraft's facing for a yaw: x = -sin, z = cos.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double dot = (fx * dx + fz * dz) / len;
        return dot <= -REAR_COS;
    }

    /**
     * The hit is blocked only inside the attack window, from a living attacker, from behind.
     */
    public static boolean blocksDamage(boolean attacking, boolean hasAttacker, boolean rear) {
        return attacking && hasAttacker && rear;
    }
}
