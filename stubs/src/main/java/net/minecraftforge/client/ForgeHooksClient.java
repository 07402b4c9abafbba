// Stand-in for net.minecraftforge.client.ForgeHooksClient (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class ForgeHooksClient {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions = new HashMap<>();

    public static void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
        layerDefinitions.put(layerLocation, supplier);
    }

    /** Builds every registered layer definition into the given map (the model set's roots). */
    public static void loadLayerDefinitions(Map<ModelLayerLocation, LayerDefinition> builder) {
        layerDefinitions.forEach((location, supplier) -> builder.put(location, supplier.get()));
    }
}
