// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tracks which players see which entities; the stand-in has no remote clients to send packets to. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** broadcast: sends the packet to the players tracking the entity (none in the stand-in). */
    public void m_8394_(Entity entity, Packet<?> packet) {
    }
}
