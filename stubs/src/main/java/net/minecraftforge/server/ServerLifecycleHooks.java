// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Knows the running server: the host calls handleServerAboutToStart when it makes one, handleServerStopped at the end. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }
}
