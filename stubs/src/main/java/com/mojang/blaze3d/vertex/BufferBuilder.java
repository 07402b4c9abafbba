// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Counts the vertices of one batch; nothing is uploaded. */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean building;

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        // Beginning while a batch is open silently restarts it here, and ending without an open
        // batch is not checked either; Minecraft throws IllegalStateException in both cases.
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
        this.building = true;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // The position is dropped here, and so are the colour and uv in the next two methods; only
        // the count that endVertex raises is kept.
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }
    }
}
