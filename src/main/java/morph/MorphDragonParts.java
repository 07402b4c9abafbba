package morph;

import java.util.List;

/**
 * Extra hitboxes of a dragon morph (MorphPartEntity): neck, head and three tail segments
 * around the player's own box. Offsets and sizes are shares of the dragon's render size, so the
 * parts grow with the dragon; the head's front edge ends near the rig's radius
 * ({@link MorphRigBounds#DRAGON_RADIUS_RATIO} of the render size).
 */
public final class MorphDragonParts {

    private MorphDragonParts() {
    }

    /**
     * One part: its index, box width and height, and the offset of its bottom centre from the
     * owner's feet, forward along the body yaw and up. All lengths are per unit of scale.
     */
    public record Part(int index, double scaleX, double scaleY, double forward, double up) {
    }

    /** World position of a part's bottom centre. */
    public record Box(double x, double y, double z) {
    }

    /** The parts of a dragon, indexed 0.. in list order. */
    public static final List<Part> DRAGON = List.of(
            new Part(0, 0.12, 0.12, 0.30, 0.20),   // neck
            new Part(1, 0.14, 0.12, 0.45, 0.22),   // head
            new Part(2, 0.14, 0.10, -0.28, 0.08),  // tail base
            new Part(3, 0.10, 0.08, -0.42, 0.06),  // tail middle
            new Part(4, 0.07, 0.06, -0.55, 0.04)); // tail tip

    public static int count() {
        return DRAGON.size();
    }

    /** The part at {@code index}, or null when the index is out of range. */
    public static Part part(int index) {
        return index >= 0 && index < DRAGON.size() ? DRAGON.get(index) : null;
    }

    /** The scale of the parts: the render size itself; 0 for a size that is not positive or not finite. */
    public static double scale(float renderSize) {
        return renderSize > 0f && Float.isFinite(renderSize) ? renderSize : 0.0;
    }

    /**
     * Places a part: forward along the body yaw (degrees, Minecraft's convention: yaw 0 faces +Z)
     * and up, both times the scale, from the owner's position.
     */
    public static Box place(Part part, double scale, double bodyYaw, double x, double y, double z) {
        if (part == null) return new Box(x, y, z);
        double rad = Math.toRadians(bodyYaw);
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double fwd = part.forward() * scale;
        return new Box(x + fx * fwd, y + part.up() * scale, z + fz * fwd);
    }
}
