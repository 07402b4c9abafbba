// Stand-in for net.minecraftforge.client.event.RenderHandEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired before a first-person hand with its item is drawn; cancelling skips it. */
@Cancelable
public class RenderHandEvent extends Event {
    private final InteractionHand hand;
    private final ItemStack itemStack;

    public RenderHandEvent(InteractionHand hand, ItemStack itemStack) {
        this.hand = hand;
        this.itemStack = itemStack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
