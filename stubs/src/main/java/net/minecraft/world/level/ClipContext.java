// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
