// Stand-in for net.minecraftforge.network.NetworkHooks (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network;

public class NetworkHooks {
}
