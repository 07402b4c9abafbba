package morph;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** Small helpers shared by the morph renderers. */
public final class RenderUtils {

    private RenderUtils() {}

    /**
     * The morph's swing progress at this frame: between the eased value that
     * MorphAnimationTickHandler stored for the player last tick and the value the next tick will
     * store by the same rule (halfway towards swingTime / 6 while swinging, towards 0 otherwise).
     */
    public static float getSmoothAttackAnim(Player player, float partialTick) {
        if (player == null) return 0.0F;
        float prev = MorphAnimationTickHandler.getPrevAttackAnim(player.m_19879_());
        float target = player.f_20911_ && player.f_20913_ > 0 ? player.f_20913_ / 6.0F : 0.0F;
        float next = prev + (target - prev) * 0.5F;
        return Mth.m_14179_(partialTick, prev, next);
    }
}
