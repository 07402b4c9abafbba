package morph;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server side of the SecurityCraft owner disguise ("scOwner"): keeps
 * {@link SecurityCraftIdentityStore} in step with the worn player form over a session. A player
 * form kept through a relog is registered again on login, after the morph state is settled, and
 * the entry goes with the player on logout. Registered on the game bus as a class.
 */
public final class ScOwnerHandler {

    private ScOwnerHandler() {}

    /** Runs last, so a morph cleared on login is no longer registered. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player == null || player.m_9236_().f_46443_) return;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        SecurityCraftIdentityStore.registerMorphIdentity(player.m_20148_(),
                cap == null ? null : cap.getCurrentPlayerMorph());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (player == null) return;
        SecurityCraftIdentityStore.registerMorphIdentity(player.m_20148_(), null);
    }
}
