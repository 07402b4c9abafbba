package morph;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side toggle applied while ghost mode is active: smart culling is switched
 * off, and the previous setting is restored when ghost mode ends.
 */
@OnlyIn(Dist.CLIENT)
public final class GhostVisionClient {
    private GhostVisionClient() {}

    private static boolean applied = false;
    private static Boolean previousSmartCull = null;

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        boolean want = mc.f_91074_ != null
                && mc.f_91073_ != null
                && GhostModeTogglePacket.isGhostModeActive(mc.f_91074_);
        // Acts only on transitions, so a setting changed by hand while in ghost mode is not
        // overwritten every tick.
        if (want == applied) return;
        applied = want;
        try {
            if (want) {
                // The first saved value is kept and is not replaced by the forced false.
                if (previousSmartCull == null) previousSmartCull = mc.f_90980_;
                mc.f_90980_ = false;
            } else {
                // Falls back to true when no value was saved.
                mc.f_90980_ = previousSmartCull != null ? previousSmartCull : true;
                previousSmartCull = null;
            }
        } catch (Throwable ignored) {
        }
        // Mark the occlusion graph dirty so the new culling setting takes effect right away.
        try {
            if (mc.f_91060_ != null) {
                mc.f_91060_.m_109818_();
            }
        } catch (Throwable ignored) {
        }
    }
}
