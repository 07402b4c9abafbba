// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.player;

public class Player {
    public static class BedSleepingProblem {
    }
}
