// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's game connection. Vanilla packets have no client to reach in the stand-in, so
 * sending drops them; the mod's own messages go through its network channel.
 */
public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
    }

    /** teleport */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}
