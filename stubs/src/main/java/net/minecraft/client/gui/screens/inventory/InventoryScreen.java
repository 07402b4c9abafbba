// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen {
    /** renderEntityInInventoryFollowsMouse: draws nothing */
    public static void m_274545_(GuiGraphics guiGraphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
    }

    /** renderEntityInInventory: draws nothing */
    public static void m_280432_(GuiGraphics guiGraphics, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation,
                                 LivingEntity entity) {
    }
}
