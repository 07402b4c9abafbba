// Stand-in for net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (Minecraft 1.20.1): a vehicle and its riders' ids.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's packet, it has no write, read or handle methods.
 */
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.m_19879_();
        List<Entity> riders = vehicle.m_20197_();
        this.passengers = new int[riders.size()];
        for (int i = 0; i < passengers.length; i++) passengers[i] = riders.get(i).m_19879_();
    }
}
