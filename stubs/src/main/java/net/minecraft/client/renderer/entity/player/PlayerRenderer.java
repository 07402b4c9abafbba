// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(LayerDefinition.m_171565_(PlayerModel.m_170825_(slim), 64, 64).m_171564_(), slim),
                0.5F);
    }

    /** render: RenderPlayerEvent.Pre first (cancelled: nothing more), then the living-entity render, as Forge does */
    @Override
    public void m_7392_(AbstractClientPlayer entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(entity, partialTick, poseStack, buffer, packedLight))) {
            return;
        }
        // Forge's PlayerRenderer then posts RenderPlayerEvent.Post, which this stub never does,
        // and its constructor also adds none of the vanilla layers such as armour or held items.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer entity) {
        return entity.m_108560_();
    }
}
