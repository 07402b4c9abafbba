// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
