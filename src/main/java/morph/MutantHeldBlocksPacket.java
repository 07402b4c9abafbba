package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client (trackers and self): the block state ids a mutant morph holds, one per slot
 * (an empty array = none). The client keeps the latest copy per player for the animations.
 */
public class MutantHeldBlocksPacket {
    /** Client copy per player UUID. */
    private static final Map<UUID, int[]> HELD = new ConcurrentHashMap<>();

    private final UUID playerId;
    private final int[] heldBlockStateIds;

    public MutantHeldBlocksPacket(UUID playerId, int[] heldBlockStateIds) {
        this.playerId = playerId;
        // Cloned, so later changes by the caller do not alter the packet. Null becomes empty.
        this.heldBlockStateIds = heldBlockStateIds == null ? new int[0] : heldBlockStateIds.clone();
    }

    /** The held block state ids last received for the player; empty when none. */
    public static int[] heldSlots(UUID playerId) {
        int[] held = playerId == null ? null : HELD.get(playerId);
        return held == null ? new int[0] : held.clone();
    }

    public static void encode(MutantHeldBlocksPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.playerId.getMostSignificantBits());
        buf.writeLong(msg.playerId.getLeastSignificantBits());
        buf.m_130130_(msg.heldBlockStateIds.length);
        for (int id : msg.heldBlockStateIds) buf.m_130130_(id);
    }

    public static MutantHeldBlocksPacket decode(FriendlyByteBuf buf) {
        long msb = buf.readLong();
        long lsb = buf.readLong();
        // The length is clamped to 0..64, so a bad prefix cannot drive allocation.
        int count = Math.max(0, Math.min(64, buf.m_130242_()));
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) ids[i] = buf.m_130242_();
        return new MutantHeldBlocksPacket(new UUID(msb, lsb), ids);
    }

    public static void handle(MutantHeldBlocksPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.heldBlockStateIds.length == 0) {
                HELD.remove(msg.playerId);
            } else {
                HELD.put(msg.playerId, msg.heldBlockStateIds);
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
