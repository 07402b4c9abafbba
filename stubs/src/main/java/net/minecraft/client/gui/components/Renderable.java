// Stand-in for net.minecraft.client.gui.components.Renderable (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    /** render */
    void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
