// Stand-in for net.minecraft.world.entity.boss.enderdragon.EnderDragon (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
