// Stand-in for net.minecraft.client.model.geom.ModelLayerLocation (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** The id of a model layer: a model name plus a layer name ("main"). */
public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelLayerLocation other && model.equals(other.model) && layer.equals(other.layer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model, layer);
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
