/*
 * Carries a list of entity ids to the client. encode writes the count and then each id, decode
 * reads them back, and handle queues MobSensesClient.showSniff on the main thread, running it only
 * on the client side.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class WardenSniffPacket {
    public static final int DURATION_TICKS = 100;
    private final int[] entityIds;

    public WardenSniffPacket(int[] entityIds) {
        // The array is copied in here and copied out by getEntityIds, so outside arrays never
        // share storage with the packet. Null becomes an empty array.
        this.entityIds = entityIds == null ? new int[0] : entityIds.clone();
    }

    public int[] getEntityIds() {
        return entityIds.clone();
    }

    public static void encode(WardenSniffPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityIds.length);
        for (int id : msg.entityIds) buf.m_130130_(id);
    }

    public static WardenSniffPacket decode(FriendlyByteBuf buf) {
        // The count is clamped to 0..256 before the array is allocated. With a larger count, only
        // the first 256 ids are read.
        int count = Math.max(0, Math.min(256, buf.m_130242_()));
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) ids[i] = buf.m_130242_();
        return new WardenSniffPacket(ids);
    }

    public static void handle(WardenSniffPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> MobSensesClient.showSniff(msg.entityIds)));
        // The packet is marked handled at once, while the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
