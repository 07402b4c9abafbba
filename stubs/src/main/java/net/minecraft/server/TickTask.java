// Stand-in for net.minecraft.server.TickTask (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server;

public class TickTask {
}
