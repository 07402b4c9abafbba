// Stand-in for net.minecraft.world.InteractionResult (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

public class InteractionResult {
}
