// Stand-in for net.minecraftforge.event.TickEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class LevelTickEvent {
    }
    public static class Phase {
    }
    public static class PlayerTickEvent {
    }
    public static class ServerTickEvent {
    }
}
