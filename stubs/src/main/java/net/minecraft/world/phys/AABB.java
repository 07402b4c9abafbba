// Stand-in for net.minecraft.world.phys.AABB (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.phys;

public class AABB {
}
