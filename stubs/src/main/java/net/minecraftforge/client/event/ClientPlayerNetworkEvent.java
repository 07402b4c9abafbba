// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
