// Stand-in for net.minecraftforge.network.NetworkEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
