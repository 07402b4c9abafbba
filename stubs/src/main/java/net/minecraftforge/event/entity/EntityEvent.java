// Stand-in for net.minecraftforge.event.entity.EntityEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

public class EntityEvent {
    public static class Size {
    }
}
