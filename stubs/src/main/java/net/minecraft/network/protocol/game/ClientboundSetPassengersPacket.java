// Stand-in for net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetPassengersPacket {
}
