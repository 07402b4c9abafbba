// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
