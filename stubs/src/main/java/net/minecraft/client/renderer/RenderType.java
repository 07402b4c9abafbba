// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing a texture (nothing is drawn). */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** energySwirl */
    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        return new RenderType("energy_swirl", texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
