// Stand-in for net.minecraftforge.items.IItemHandler (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);
}
