// Stand-in for net.minecraft.world.entity.projectile.LargeFireball (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.projectile;

public class LargeFireball {
}
