// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.level;

public class ServerLevel {
}
