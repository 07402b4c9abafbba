// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        TRIANGLE_FAN,
        QUADS
    }
}
