// Stand-in for net.minecraft.world.Container (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** setChanged */
    void m_6596_();
}
