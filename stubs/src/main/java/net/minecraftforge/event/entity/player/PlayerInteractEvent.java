// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class RightClickBlock {
    }
    public static class RightClickEmpty {
    }
    public static class RightClickItem {
    }
}
