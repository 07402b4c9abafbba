// Stand-in for net.minecraft.client.renderer.entity.RenderLayerParent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent {
}
