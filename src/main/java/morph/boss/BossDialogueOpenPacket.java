/*
 * Carries an entity id and an accent value that open the boss dialogue screen on the client.
 * encode writes entityId then accent with m_130130_, and decode reads them back with m_130242_ in
 * the same order. handle queues BossDialogueScreen.open, runs it only when the reception side is
 * the client, and marks the packet handled either way.
 */
package morph.boss;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: open {@code BossDialogueScreen} for a boss entity with an
 * accent value. Only acted on when received on the client.
 */
public final class BossDialogueOpenPacket {

    private final int entityId;
    private final int accent;

    public BossDialogueOpenPacket(int entityId, int accent) {
        this.entityId = entityId;
        this.accent = accent;
    }

    public int getEntityId() { return entityId; }

    public int getAccent() { return accent; }

    public static void encode(BossDialogueOpenPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.accent);
    }

    public static BossDialogueOpenPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first read is the entity id and the second
        // is the accent.
        return new BossDialogueOpenPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(BossDialogueOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                BossDialogueScreen.open(msg.entityId, msg.accent);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
