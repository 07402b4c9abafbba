// Stand-in for net.minecraft.world.BossEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
