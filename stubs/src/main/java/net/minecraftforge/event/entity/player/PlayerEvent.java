// Stand-in for net.minecraftforge.event.entity.player.PlayerEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
    public static class Clone {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class StartTracking {
    }
}
