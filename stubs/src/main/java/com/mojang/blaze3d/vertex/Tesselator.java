// Stand-in for com.mojang.blaze3d.vertex.Tesselator (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: finishes the batch and draws it (nothing is drawn) */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
