package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: a right click into the air with an empty main hand. The game raises no item
 * use on the server for an empty hand, so the server hands this one to the hydra heads and the
 * alpha yeti throw as the item use they listen for.
 */
public class EmptyHandUsePacket {

    public EmptyHandUsePacket() {
    }

    /** Carries no data. */
    public static void encode(EmptyHandUsePacket msg, FriendlyByteBuf buf) {
    }

    public static EmptyHandUsePacket decode(FriendlyByteBuf buf) {
        return new EmptyHandUsePacket();
    }

    public static void handle(EmptyHandUsePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Both helpers check the empty hand, the morph and their cooldown themselves.
            MorphCommonEventHandler.onHydraRightClickItem(
                    new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        });
        ctx.get().setPacketHandled(true);
    }
}
