// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** POSITION */
    public static final VertexFormat f_85814_ = new VertexFormat("position");
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
}
