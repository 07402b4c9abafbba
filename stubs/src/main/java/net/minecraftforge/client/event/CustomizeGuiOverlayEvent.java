// Stand-in for net.minecraftforge.client.event.CustomizeGuiOverlayEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent {
    public static class BossEventProgress {
    }
}
