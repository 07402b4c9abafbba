package morph;

import morph.mixin.EntitySharedFlagInvoker;

import net.minecraft.world.entity.player.Player;

/**
 * Puts out a fire-immune morph: the fire ticks go to zero and the synced "on fire" flag is
 * cleared, so no client keeps drawing flames on the player.
 */
public final class MorphFireVisual {

    private MorphFireVisual() {
    }

    /** Shared entity flag 0: on fire. */
    private static final int FLAG_ON_FIRE = 0;

    public static void clear(Player player) {
        if (player == null) return;
        player.m_7311_(0);
        try {
            // The invoker exists only where the mixin is applied; without it only the ticks are reset.
            ((EntitySharedFlagInvoker) player).morphsofpkg$setSharedFlag(FLAG_ON_FIRE, false);
        } catch (Throwable ignored) {
        }
    }
}
