/*
 * Also holds, in its static set, the client's record of running beams: handle adds or removes the
 * packet's id on the main thread, and isActive answers from that set. A repeated start or stop
 * leaves the set as it was.
 */
package morph;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a player's Alex's Caves beam started or stopped. The client keeps whose beam
 * is on, for the fake morph's beam pose.
 */
public class AcBeamPacket {
    /** Client copy: players whose beam is on. */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private final UUID playerId;
    private final boolean active;

    public AcBeamPacket(UUID playerId, boolean active) {
        this.playerId = playerId;
        this.active = active;
    }

    /**
     * The null check is needed, since ConcurrentHashMap's key set throws on a null lookup.
     */
    public static boolean isActive(UUID playerId) {
        return playerId != null && ACTIVE.contains(playerId);
    }

    /**
     * The order must match decode: high UUID bits, then low bits, then the flag, 17 bytes in all.
     */
    public static void encode(AcBeamPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.playerId.getMostSignificantBits());
        buf.writeLong(msg.playerId.getLeastSignificantBits());
        buf.writeBoolean(msg.active);
    }

    public static AcBeamPacket decode(FriendlyByteBuf buf) {
        long msb = buf.readLong();
        long lsb = buf.readLong();
        return new AcBeamPacket(new UUID(msb, lsb), buf.readBoolean());
    }

    public static void handle(AcBeamPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The update is queued to the main thread, and on a dedicated server the runner does
        // nothing, so the set changes only on clients.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.active) {
                ACTIVE.add(msg.playerId);
            } else {
                ACTIVE.remove(msg.playerId);
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
