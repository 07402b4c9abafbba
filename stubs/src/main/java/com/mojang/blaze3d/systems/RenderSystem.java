// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

/** Keeps the render state the code sets and reads; nothing is drawn. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] shaderTextures = new int[12];
    private static Supplier<ShaderInstance> shader;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting;
    private static VertexSorting savedVertexSorting;
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest = true;

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<ShaderInstance> shaderSupplier) {
        shader = shaderSupplier;
    }

    public static void setShaderTexture(int unit, int textureId) {
        // A unit outside the twelve slots throws ArrayIndexOutOfBoundsException in this stub;
        // Minecraft ignores such a unit.
        shaderTextures[unit] = textureId;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    /** clear(mask, onOsx): nothing to clear */
    public static void clear(int mask, boolean checkError) {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Sets no blend function in this stub; Minecraft sets source-alpha and one-minus-source-alpha
     * blending here.
     */
    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }
}
