package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the absorb animation style the player chose on the client. The server keeps
 * it in memory for the player's kill scenes until logout.
 */
public class SyncAbsorbStylePacket {
    /** Server-side choice per player; only valid style indices are stored. */
    private static final Map<UUID, Integer> SERVER_STYLES = new ConcurrentHashMap<>();

    private final int styleIndex;

    public SyncAbsorbStylePacket(int styleIndex) {
        this.styleIndex = styleIndex;
    }

    /** The stored style of the player, or the config default when none was received. */
    public static int serverStyle(UUID playerId) {
        Integer index = playerId == null ? null : SERVER_STYLES.get(playerId);
        return index != null ? index : MorphAbsorptionStyle.defaultIndex();
    }

    /** Drops the player's stored style (logout). */
    public static void forget(UUID playerId) {
        if (playerId != null) SERVER_STYLES.remove(playerId);
    }

    public static void encode(SyncAbsorbStylePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.styleIndex);
    }

    public static SyncAbsorbStylePacket decode(FriendlyByteBuf buf) {
        return new SyncAbsorbStylePacket(buf.m_130242_());
    }

    public static void handle(SyncAbsorbStylePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (!context.getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The index comes from the client; an invalid one leaves the stored choice unchanged.
            if (!MorphAbsorptionStyle.isValid(msg.styleIndex)) return;
            SERVER_STYLES.put(player.m_20148_(), msg.styleIndex);
        });
        context.setPacketHandled(true);
    }
}
