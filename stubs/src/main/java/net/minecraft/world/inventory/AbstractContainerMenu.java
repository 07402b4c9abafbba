// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** broadcastChanges: nothing is sent in the stand-in. */
    public void m_38946_() {
    }
}
