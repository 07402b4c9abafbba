// Stand-in for net.minecraftforge.event.level.BlockEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityPlaceEvent {
    }
}
