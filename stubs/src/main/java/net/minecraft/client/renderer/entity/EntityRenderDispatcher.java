// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Finds the renderer of an entity: players get the player renderer of their model ("default" or
 * "slim"), other entities the renderer made from the provider registered for their type (null if none).
 */
public class EntityRenderDispatcher {
    /** renderers */
    public final Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    private final EntityRendererProvider.Context context;

    public EntityRenderDispatcher(EntityModelSet entityModels) {
        this.context = new EntityRendererProvider.Context(this, entityModels);
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        EntityType<?> type = entity.m_6095_();
        EntityRenderer<?> renderer = f_114362_.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderers.PROVIDERS.get(type);
            if (provider == null) return null;
            renderer = provider.m_174009_(context);
            f_114362_.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    /** render: the entity's renderer at (x, y, z) relative to the pose (nothing reaches the screen) */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    /** The player renderers by model name (Forge's AddLayers event reads them). */
    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }
}
