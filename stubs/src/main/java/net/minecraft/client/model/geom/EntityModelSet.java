// Stand-in for net.minecraft.client.model.geom.EntityModelSet (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.client.ForgeHooksClient;

/** The layer definitions by layer id, taken from what was registered through Forge's RegisterLayerDefinitions. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        if (!roots.containsKey(layer)) ForgeHooksClient.loadLayerDefinitions(roots);
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.m_171564_();
    }
}
