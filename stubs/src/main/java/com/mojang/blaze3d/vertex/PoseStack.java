// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A real stack of pose and normal matrices (nothing is drawn with them). */
public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
        poseStack.getLast().pose.translate(x, y, z);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose pose = poseStack.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) pose.normal.scale(-1.0F);
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        // Minecraft scales the normal matrix by the inverse cube root of this product. This stub
        // takes the plain cube root, so after a non-uniform scale its normal matrix differs from
        // Minecraft's.
        float k = (float) Math.cbrt(ix * iy * iz);
        pose.normal.scale(k * ix, k * iy, k * iz);
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        Pose pose = poseStack.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    /** mulPoseMatrix */
    public void m_252931_(Matrix4f matrix) {
        poseStack.getLast().pose.mul(matrix);
    }

    /** pushPose */
    public void m_85836_() {
        Pose pose = poseStack.getLast();
        poseStack.addLast(new Pose(new Matrix4f(pose.pose), new Matrix3f(pose.normal)));
    }

    /** popPose */
    public void m_85849_() {
        poseStack.removeLast();
    }

    /** last */
    public Pose m_85850_() {
        return poseStack.getLast();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** normal */
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
