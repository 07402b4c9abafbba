/*
 * Carries one boss bar's state from server to client: the boss UUID, a progress fraction, a colour
 * ordinal and a stage. encode writes the UUID as two longs, then the float, then colour and stage
 * with m_130130_, and decode must read them back in exactly that order. handle queues
 * BossBarOverlay.applySync as work on the network context and then marks the packet handled.
 */
package morph.boss;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a boss's progress, colour and stage, handed to
 * {@link BossBarOverlay} on the client thread.
 */
public final class BossBarSyncPacket {

    public final UUID bossId;
    /** Bar progress fraction. */
    public final float progress;
    /** Bar colour ordinal. */
    public final int colorOrdinal;
    /** Stage, or {@code -1} when stageless. */
    public final int stage;

    /** Stageless. */
    public BossBarSyncPacket(UUID bossId, float progress, int colorOrdinal) {
        // A stage of -1 marks the bar as stageless.
        this(bossId, progress, colorOrdinal, -1);
    }

    public BossBarSyncPacket(UUID bossId, float progress, int colorOrdinal, int stage) {
        this.bossId = bossId;
        this.progress = progress;
        this.colorOrdinal = colorOrdinal;
        this.stage = stage;
    }

    public static void encode(BossBarSyncPacket msg, FriendlyByteBuf buf) {
        // The UUID travels as its most significant bits first, then its least significant bits;
        // decode rebuilds it from the two longs in that same order.
        buf.writeLong(msg.bossId.getMostSignificantBits());
        buf.writeLong(msg.bossId.getLeastSignificantBits());
        buf.writeFloat(msg.progress);
        buf.m_130130_(msg.colorOrdinal);
        buf.m_130130_(msg.stage);
    }

    public static BossBarSyncPacket decode(FriendlyByteBuf buf) {
        long msb = buf.readLong();
        long lsb = buf.readLong();
        // Java evaluates arguments left to right, so the first m_130242_ read becomes colorOrdinal
        // and the second becomes stage, matching the order encode wrote them.
        return new BossBarSyncPacket(new UUID(msb, lsb), buf.readFloat(), buf.m_130242_(),
                buf.m_130242_());
    }

    public static void handle(BossBarSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                BossBarOverlay.applySync(msg.bossId, msg.progress, msg.colorOrdinal, msg.stage));
        ctx.get().setPacketHandled(true);
    }
}
