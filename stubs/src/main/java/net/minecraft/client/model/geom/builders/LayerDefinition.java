// Stand-in for net.minecraft.client.model.geom.builders.LayerDefinition (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
