package morph.handler;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Cleanup for the guardian morph. The laser itself lives in {@link VanillaAbilityHandler}; this
 * class stops a running laser when its player leaves, so no lock outlives the player.
 */
public final class MorphGuardianHandler {

    private MorphGuardianHandler() {}

    /**
     * Interrupts the player's armed laser, if any, while the player is still on the server (the
     * logout event fires before removal).
     */
    public static void clearPlayer(UUID uuid) {
        if (uuid == null || !VanillaAbilityHandler.hasActiveLaser(uuid)) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) VanillaAbilityHandler.interruptGuardianLaser(player);
    }
}
