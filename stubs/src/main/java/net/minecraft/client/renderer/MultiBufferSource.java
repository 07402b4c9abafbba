// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** Hands out one builder per render type; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder = new BufferBuilder();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return builder;
        }

        /** endBatch */
        public void m_109911_() {
        }
    }
}
