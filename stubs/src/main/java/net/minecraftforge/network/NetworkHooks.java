// Stand-in for net.minecraftforge.network.NetworkHooks (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /**
     * The stand-in has no vanilla connection (client and server share their entities in one process),
     * so no spawn packet is ever sent and none is built.
     */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }
}
