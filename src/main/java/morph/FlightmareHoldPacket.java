package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the flightmare breath hold begin / end.
 *
 * The handler only accepts a hold from a living, non-spectator player who passes the
 * shifter gate.
 */
public class FlightmareHoldPacket {

    private final boolean holding;

    public FlightmareHoldPacket(boolean holding) {
        this.holding = holding;
    }

    public static void encode(FlightmareHoldPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.holding);
    }

    public static FlightmareHoldPacket decode(FriendlyByteBuf buf) {
        return new FlightmareHoldPacket(buf.readBoolean());
    }

    public static void handle(FlightmareHoldPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Packets received on the client are ignored.
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            // A dead, spectating or missing sender changes nothing, not even a release.
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            // Only players allowed to morph may start holding.
            if (msg.holding && !ShifterGate.canMorph(player)) {
                // A failed gate also clears any earlier hold instead of leaving it set.
                FlightmareGlowState.setHolding(player.m_20148_(), false);
                return;
            }
            FlightmareGlowState.setHolding(player.m_20148_(), msg.holding);
        });
        // Marked handled at once; the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
