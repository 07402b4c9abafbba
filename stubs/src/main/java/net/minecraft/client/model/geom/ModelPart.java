// Stand-in for net.minecraft.client.model.geom.ModelPart (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A part of a model: pivot, rotation, scale, visibility, its boxes and named children. Drawing draws nothing. */
public final class ModelPart {
    /** x */
    public float f_104200_;
    /** y */
    public float f_104201_;
    /** z */
    public float f_104202_;
    /** xRot */
    public float f_104203_;
    /** yRot */
    public float f_104204_;
    /** zRot */
    public float f_104205_;
    /** xScale */
    public float f_233553_ = 1.0F;
    /** yScale */
    public float f_233554_ = 1.0F;
    /** zScale */
    public float f_233555_ = 1.0F;
    /** visible */
    public boolean f_104207_ = true;
    /** cubes */
    private final List<Cube> f_104212_;
    /** children */
    private final Map<String, ModelPart> f_104213_;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = cubes;
        this.f_104213_ = children;
    }

    /** storePose */
    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    /** setInitialPose */
    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    /** resetPose */
    public void m_233569_() {
        m_171322_(initialPose);
    }

    /** loadPose */
    public void m_171322_(PartPose pose) {
        this.f_104200_ = pose.f_171405_;
        this.f_104201_ = pose.f_171406_;
        this.f_104202_ = pose.f_171407_;
        this.f_104203_ = pose.f_171408_;
        this.f_104204_ = pose.f_171409_;
        this.f_104205_ = pose.f_171410_;
        this.f_233553_ = 1.0F;
        this.f_233554_ = 1.0F;
        this.f_233555_ = 1.0F;
    }

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        this.f_233553_ = other.f_233553_;
        this.f_233554_ = other.f_233554_;
        this.f_233555_ = other.f_233555_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart part = f_104213_.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    /** setPos */
    public void m_104227_(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    /** render */
    public void m_104306_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // This stub has no skipDraw flag, so a visible part with content always passes its boxes
        // to compile; the game skips the boxes when that flag is set, though it still draws the
        // children.
        if (!f_104207_ || (f_104212_.isEmpty() && f_104213_.isEmpty())) return;
        poseStack.m_85836_();
        m_104299_(poseStack);
        for (Cube cube : f_104212_) {
            cube.m_171332_(poseStack.m_85850_(), buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart child : f_104213_.values()) {
            child.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** translateAndRotate: moves the pose to this part's pivot, rotation and scale (pixels to blocks) */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** getAllParts: this part and every descendant */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), f_104213_.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** A box in the part's space (pixels). */
    public static class Cube {
        /** minX */
        public final float f_104335_;
        /** minY */
        public final float f_104336_;
        /** minZ */
        public final float f_104337_;
        /** maxX */
        public final float f_104338_;
        /** maxY */
        public final float f_104339_;
        /** maxZ */
        public final float f_104340_;

        public Cube(int texU, int texV, float minX, float minY, float minZ, float dimX, float dimY, float dimZ,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            // Texture offsets, grow, mirror and texture size are ignored because no faces are
            // built; the game uses them to place each box's polygons and UVs, but sets its min and
            // max fields the same way.
            this.f_104335_ = minX;
            this.f_104336_ = minY;
            this.f_104337_ = minZ;
            this.f_104338_ = minX + dimX;
            this.f_104339_ = minY + dimY;
            this.f_104340_ = minZ + dimZ;
        }

        /** compile: draws nothing */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
        }
    }
}
