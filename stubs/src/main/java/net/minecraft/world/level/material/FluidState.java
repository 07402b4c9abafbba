// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.material;

public class FluidState {
}
