// Stand-in for net.minecraft.world.entity.monster.piglin.Piglin (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.monster.piglin;

public class Piglin {
}
