// Stand-in for net.minecraftforge.client.event.RenderGuiOverlayEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
    public static class Post {
    }
}
