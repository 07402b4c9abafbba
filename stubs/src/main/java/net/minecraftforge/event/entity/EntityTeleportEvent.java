// Stand-in for net.minecraftforge.event.entity.EntityTeleportEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

public class EntityTeleportEvent {
    public static class EnderPearl {
    }
}
