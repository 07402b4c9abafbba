// Stand-in for net.minecraft.world.MenuProvider (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    /** getDisplayName */
    Component m_5446_();

    /** createMenu */
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}
