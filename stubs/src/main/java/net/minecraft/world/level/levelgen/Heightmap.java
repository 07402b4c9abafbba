// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
