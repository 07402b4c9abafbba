// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
