// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
