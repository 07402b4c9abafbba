package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the attack key went down while carrying, with no entity under the crosshair.
 * The server punches the carried mobs.
 */
public class CarryAttackPacket {

    public CarryAttackPacket() {
    }

    /** Carries no data. */
    public static void encode(CarryAttackPacket msg, FriendlyByteBuf buf) {
    }

    public static CarryAttackPacket decode(FriendlyByteBuf buf) {
        return new CarryAttackPacket();
    }

    public static void handle(CarryAttackPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // onCarryAttackPacket skips dead and spectating players; with nothing carried it does
            // nothing.
            MorphCommonEventHandler.onCarryAttackPacket(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
