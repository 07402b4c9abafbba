// Stand-in for net.minecraft.network.protocol.Packet (Minecraft 1.20.1): a message for the listener T.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
