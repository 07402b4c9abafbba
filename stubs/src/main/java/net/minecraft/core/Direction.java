// Stand-in for net.minecraft.core.Direction (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.core;

public class Direction {
    public static class Plane {
    }
}
