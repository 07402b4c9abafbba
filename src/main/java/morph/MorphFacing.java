package morph;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * How a mob body's model faces relative to its own yaw. Nearly every model looks along its yaw;
 * the ender dragon's model looks the other way (its yaw points at its tail), so a dragon body
 * gets half a turn added to every yaw to face where its player looks. A model turned half a turn
 * also has its nose move opposite to its pitch, so its pitch sign flips with it.
 */
public final class MorphFacing {

    private MorphFacing() {}

    /** Degrees added to every yaw of the body: 180 for a model facing backwards, else 0. */
    public static float worldOffset(LivingEntity fake) {
        return facesBackwards(fake) ? 180.0F : 0.0F;
    }

    /** -1 for a model facing backwards, else 1; the player's pitch is multiplied by it. */
    public static float pitchSign(LivingEntity fake) {
        return facesBackwards(fake) ? -1.0F : 1.0F;
    }

    private static boolean facesBackwards(LivingEntity fake) {
        return fake instanceof EnderDragon;
    }
}
