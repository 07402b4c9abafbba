package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the use key went down while a claw carrier had an empty hand. The server
 * drops what the player carries, or grabs from the crosshair when nothing is carried.
 */
public class DragonGrabDropPacket {

    public DragonGrabDropPacket() {
    }

    /** Carries no data. */
    public static void encode(DragonGrabDropPacket msg, FriendlyByteBuf buf) {
    }

    public static DragonGrabDropPacket decode(FriendlyByteBuf buf) {
        return new DragonGrabDropPacket();
    }

    public static void handle(DragonGrabDropPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Packets received on the client are ignored.
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // toggleGrab itself skips dead and spectating players.
            MorphCommonEventHandler.toggleGrab(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
