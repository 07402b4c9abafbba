// Stand-in for net.minecraft.client.model.AgeableListModel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** A model drawn as a list of head parts and a list of body parts. */
public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    /** headParts */
    protected abstract Iterable<ModelPart> m_5607_();

    /** bodyParts */
    protected abstract Iterable<ModelPart> m_5608_();

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : m_5607_()) {
            part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart part : m_5608_()) {
            part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
