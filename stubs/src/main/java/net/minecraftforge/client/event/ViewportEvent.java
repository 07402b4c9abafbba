// Stand-in for net.minecraftforge.client.event.ViewportEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {
    }
    public static class ComputeFov {
    }
}
