// Stand-in for net.minecraft.world.entity.projectile.WitherSkull (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.projectile;

public class WitherSkull {
}
