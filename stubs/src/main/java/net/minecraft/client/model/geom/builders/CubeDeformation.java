// Stand-in for net.minecraft.client.model.geom.builders.CubeDeformation (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
