/*
 * Carries one boolean from client to server that picks recalling all of the sender's souls or one,
 * applied through SoulLedger on the server thread.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S request asking the server to recall the sender's {@link SoulLedger}-tracked souls (one, or all). */
public final class RecallSoulsPacket {
    private final boolean all;

    public RecallSoulsPacket(boolean all) { this.all = all; }
    public boolean all() { return all; }

    public static void encode(RecallSoulsPacket msg, FriendlyByteBuf buf) { buf.writeBoolean(msg.all); }
    public static RecallSoulsPacket decode(FriendlyByteBuf buf) { return new RecallSoulsPacket(buf.readBoolean()); }

    public static void handle(RecallSoulsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Queued onto the main server thread, off the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No sending server player means nothing to recall.
            if (player == null) return;
            if (msg.all) SoulLedger.recallAll(player);
            else SoulLedger.recallOne(player);
        });
        // Marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }
}
