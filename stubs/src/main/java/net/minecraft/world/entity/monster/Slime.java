// Stand-in for net.minecraft.world.entity.monster.Slime (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.monster;

public class Slime {
}
