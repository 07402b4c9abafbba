// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** renderSingleBlock: draws nothing */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }
}
