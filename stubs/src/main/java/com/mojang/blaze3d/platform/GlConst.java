// Stand-in for com.mojang.blaze3d.platform.GlConst (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 256;
}
