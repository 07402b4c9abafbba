// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.eventbus.api.Event;

/** Renderer set-up events, fired on the mod bus by the host. */
public class EntityRenderersEvent extends Event {
    /** Model layer definitions; kept by ForgeHooksClient until the models are baked. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
            ForgeHooksClient.registerLayerDefinition(layerLocation, supplier);
        }
    }

    /** Renderer factories for entity types, handed to EntityRenderers as Forge does. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> entityRendererProvider) {
            EntityRenderers.m_174036_(entityType, entityRendererProvider);
        }
    }

    /** Fired once the renderers exist, so that layers can be added to them; skins are the player renderers by model name. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, EntityRenderer<? extends Player>> skinMap;

        public AddLayers(Map<String, EntityRenderer<? extends Player>> skinMap) {
            this.skinMap = skinMap;
        }

        public Set<String> getSkins() {
            return skinMap.keySet();
        }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String skinName) {
            return (R) skinMap.get(skinName);
        }
    }
}
