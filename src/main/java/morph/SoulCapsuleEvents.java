/*
 * Intercepts a player's interaction with an entity at the highest event priority and sends an
 * empty glass bottle or a soul capsule used on a soul parasite into SoulCapsuleItem.capture. Only
 * a server-side player with a registered capsule item reaches the capture. When capture returns
 * true, the event is cancelled with a SUCCESS result so later handlers and the default interaction
 * do not also run.
 */
package morph;

import morph.boss.SoulParaziteEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Bottle/capsule capture path for the soul parasite entity. */
public final class SoulCapsuleEvents {
    private SoulCapsuleEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof LivingEntity target) || !(target instanceof SoulParaziteEntity parasite)) return;

        ItemStack stack = event.getItemStack();
        // The registry handle must be present before get() is called on it, both here and inside
        // capture.
        if (stack == null || stack.m_41619_() || !MorphItems.SOUL_CAPSULE.isPresent()) return;
        if (!stack.m_150930_(Items.f_42590_) && !stack.m_150930_(MorphItems.SOUL_CAPSULE.get())) return;

        if (!SoulCapsuleItem.capture(player, stack, parasite)) return;

        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
