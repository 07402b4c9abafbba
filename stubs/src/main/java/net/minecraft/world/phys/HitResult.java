// Stand-in for net.minecraft.world.phys.HitResult (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
