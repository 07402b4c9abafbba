// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** An off-screen target with its size and clear colour; it holds no pixels. */
public abstract class RenderTarget {
    private static int nextTextureId = 1;

    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;

    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private int colorTextureId;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.colorTextureId = nextTextureId++;
    }

    /** setClearColor */
    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /** clear(onOsx) */
    public void m_83954_(boolean onOsx) {
    }

    /** bindWrite(setViewport) */
    public void m_83947_(boolean setViewport) {
    }

    /** unbindWrite */
    public void m_83970_() {
    }

    /** getColorTextureId */
    public int m_83975_() {
        return colorTextureId;
    }

    /** destroyBuffers */
    public void m_83930_() {
        colorTextureId = -1;
    }
}
