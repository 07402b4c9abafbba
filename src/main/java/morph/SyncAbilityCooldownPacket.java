package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one ability cooldown of a player, as remaining and total milliseconds.
 * Remaining 0 or total 0 removes the cooldown on the client.
 */
public class SyncAbilityCooldownPacket {
    private final UUID playerId;
    private final String abilityKey;
    private final long remainingMillis;
    private final long totalMillis;

    public SyncAbilityCooldownPacket(UUID playerId, String abilityKey, long remainingMillis, long totalMillis) {
        this.playerId = playerId;
        this.abilityKey = abilityKey == null ? "" : abilityKey;
        this.remainingMillis = remainingMillis;
        this.totalMillis = totalMillis;
    }

    public static void encode(SyncAbilityCooldownPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.playerId.getMostSignificantBits());
        buf.writeLong(msg.playerId.getLeastSignificantBits());
        buf.m_130072_(msg.abilityKey, 256);
        buf.writeLong(msg.remainingMillis);
        buf.writeLong(msg.totalMillis);
    }

    public static SyncAbilityCooldownPacket decode(FriendlyByteBuf buf) {
        long msb = buf.readLong();
        long lsb = buf.readLong();
        // Read in encode's order: key, remaining, total.
        return new SyncAbilityCooldownPacket(new UUID(msb, lsb), buf.m_130136_(256), buf.readLong(), buf.readLong());
    }

    public static void handle(SyncAbilityCooldownPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Ignored if it arrives on the server side. The remaining time is rebased onto the
            // client's clock by applyCooldownSync.
            if (!ctx.get().getDirection().getReceptionSide().isClient()) return;
            MorphManager.applyCooldownSync(msg.playerId, msg.abilityKey, msg.remainingMillis, msg.totalMillis);
        });
        ctx.get().setPacketHandled(true);
    }
}
