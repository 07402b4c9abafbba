// Stand-in for net.minecraft.client.gui.components.Button (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

public class Button {
    public static class OnPress {
    }
}
