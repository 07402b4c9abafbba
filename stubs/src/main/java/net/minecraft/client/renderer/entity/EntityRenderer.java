// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher */
    protected final EntityRenderDispatcher f_114476_;
    /** shadowRadius */
    protected float f_114477_;
    /** shadowStrength */
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** render: asks for the name tag as Forge does (RenderNameTagEvent); the tag itself draws nothing */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        MinecraftForge.EVENT_BUS.post(new RenderNameTagEvent(entity, entity.m_5446_(), poseStack, buffer,
                packedLight, partialTick));
    }
}
