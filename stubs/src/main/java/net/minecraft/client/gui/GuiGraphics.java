// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
