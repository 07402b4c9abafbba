// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: packed (u = 0, v = 10) */
    public static final int f_118083_ = 10 << 16;
}
