// Stand-in for net.minecraft.world.Difficulty (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
