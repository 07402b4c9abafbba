// Stand-in for com.mojang.blaze3d.vertex.VertexSorting (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** ORTHOGRAPHIC_Z */
    VertexSorting f_276633_ = new VertexSorting() {
    };
}
