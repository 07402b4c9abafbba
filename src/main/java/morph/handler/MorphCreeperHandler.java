package morph.handler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.IMorphCapability;
import morph.MorphCapabilityProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Charged state of the creeper morph: like a creeper, a player in the creeper morph struck by
 * lightning becomes charged, and its next explosion ({@link MorphExplosionAbility}) is twice as
 * big. The charge is lost with the explosion and when the morph changes. The common handler keeps
 * a "creeper_charged" flag in the player's persistent data while charged, so a charge survives a
 * relog.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphCreeperHandler {

    private MorphCreeperHandler() {}

    /** Persistent-data flag of a charged creeper morph. */
    static final String CHARGED_FLAG = "creeper_charged";

    /** Players whose creeper morph is charged. */
    private static final Set<UUID> CHARGED = ConcurrentHashMap.newKeySet();

    /** True while the player's creeper morph is charged. */
    public static boolean isCharged(UUID uuid) {
        return uuid != null && CHARGED.contains(uuid);
    }

    /** Drops the charge in memory (morph change, explosion, logout). */
    public static void clearPlayer(UUID uuid) {
        if (uuid != null) CHARGED.remove(uuid);
    }

    /** Lightning charges a player in the creeper morph, on the server. */
    @SubscribeEvent
    public static void onStruckByLightning(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        if (!isCreeper(player)) return;
        if (CHARGED.add(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("morph.ability.creeper.charged"), true);
        }
    }

    /** A creeper morph that logged out charged is charged again; runs after the login setup. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player == null || player.m_9236_().f_46443_) return;
        if (player.getPersistentData().m_128471_(CHARGED_FLAG) && isCreeper(player)) {
            CHARGED.add(player.m_20148_());
        }
    }

    private static boolean isCreeper(Player player) {
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap != null && cap.getCurrentMorph() == EntityType.f_20558_;
        } catch (Throwable t) {
            return false;
        }
    }
}
