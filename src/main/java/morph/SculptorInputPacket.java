/*
 * Carries one flag, whether the sculptor's use key is held, from client to server, written and
 * read as a single boolean. handle queues work that drops the packet unless it arrived on the
 * server with a known sender, then passes the flag to MorphCommonEventHandler.onSculptorUseInput.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: the sculptor's use key was pressed or released (sent on each change). */
public class SculptorInputPacket {
    private final boolean useHeld;

    public SculptorInputPacket(boolean useHeld) {
        this.useHeld = useHeld;
    }

    public static void encode(SculptorInputPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.useHeld);
    }

    public static SculptorInputPacket decode(FriendlyByteBuf buf) {
        return new SculptorInputPacket(buf.readBoolean());
    }

    public static void handle(SculptorInputPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The side check runs inside the queued task, and the packet is marked handled whether
            // or not the task acts.
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            MorphCommonEventHandler.onSculptorUseInput(player, msg.useHeld);
        });
        ctx.get().setPacketHandled(true);
    }
}
