// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Takes vertices and draws nothing. */
public interface VertexConsumer {
    /** vertex */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** endVertex */
    void m_5752_();

    /** vertex(matrix, x, y, z): the point moved by the matrix */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }
}
