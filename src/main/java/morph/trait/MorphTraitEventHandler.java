package morph.trait;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Wires MorphTraitHandler to the game events: the traits of the worn morph tick with the player,
 * may block damage the player takes, and see the player's attacks. Registered on the Forge bus as a
 * class, so the handlers are static. Both logical sides call in; the traits check the side
 * themselves where it matters.
 */
public final class MorphTraitEventHandler {

    private MorphTraitEventHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player == null) return;
        MorphTraitHandler.tickTraits(event.player);
    }

    /** A trait that blocks the damage cancels the attack before any hurt is applied. */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (MorphTraitHandler.onDamage(player, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() == null || event.getTarget() == null) return;
        MorphTraitHandler.onAttack(event.getEntity(), event.getTarget());
    }
}
