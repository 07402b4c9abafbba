// Stand-in for net.minecraft.client.renderer.RenderBuffers (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    /** bufferSource */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
