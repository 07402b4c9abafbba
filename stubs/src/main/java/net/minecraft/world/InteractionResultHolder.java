// Stand-in for net.minecraft.world.InteractionResultHolder (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

public class InteractionResultHolder {
}
