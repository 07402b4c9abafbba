// Stand-in for net.minecraft.world.entity.monster.Enemy (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
