// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
