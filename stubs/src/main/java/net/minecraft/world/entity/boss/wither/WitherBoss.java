// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
