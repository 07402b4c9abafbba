// Stand-in for net.minecraft.world.entity.WalkAnimationState (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
}
