package morph.boss;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the dialogue screen for a boss entity was closed. The server ends the boss's
 * conversation with the sender. Only acted on when received on the server.
 */
public final class BossDialogueClosePacket {

    private final int entityId;

    public BossDialogueClosePacket(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() { return entityId; }

    public static void encode(BossDialogueClosePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static BossDialogueClosePacket decode(FriendlyByteBuf buf) {
        return new BossDialogueClosePacket(buf.m_130242_());
    }

    public static void handle(BossDialogueClosePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The id is looked up in the sender's own level; anything but the boss is ignored.
            Entity entity = player.m_9236_().m_6815_(msg.entityId);
            if (entity instanceof TransformingVillagerEntity boss) {
                // stopTalking ignores a close from a player the boss is not talking to.
                boss.stopTalking(player.m_20148_());
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
