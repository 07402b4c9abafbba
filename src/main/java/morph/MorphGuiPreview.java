package morph;

/**
 * Marks the span in which InventoryScreen draws an entity into a GUI (set by
 * MorphInventoryPreviewMixin). RenderHandler reads it: while it is active, a morphed player's
 * fake takes the player's preview angles for that one draw.
 */
public final class MorphGuiPreview {

    /** Nesting depth; begin and end come in pairs around each preview draw. */
    private static int depth = 0;

    private MorphGuiPreview() {}

    public static void begin() {
        depth++;
    }

    /** Never drops below zero, so an unpaired end cannot hide a later preview. */
    public static void end() {
        if (depth > 0) depth--;
    }

    public static boolean isActive() {
        return depth > 0;
    }
}
