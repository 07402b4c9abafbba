/*
 * Carries a snapshot of a player's soul entries, soul bans and depleted ids to the client, where
 * SoulClient.set receives all three lists on the main thread. encode writes the entries, then the
 * bans, then the depleted ids, each block prefixed by a variable-length count, and decode reads
 * them back in that same order.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Soul entries, bans and depleted ids sent to the client. */
public class SyncSoulsPacket {
    private final List<SoulStore.SoulEntry> entries;
    private final List<String> bans;
    private final List<String> depleted;

    /**
     * For senders without depleted ids; an empty depleted list is sent.
     */
    public SyncSoulsPacket(List<SoulStore.SoulEntry> entries, List<String> bans) {
        this(entries, bans, List.of());
    }

    public SyncSoulsPacket(List<SoulStore.SoulEntry> entries,
                           List<String> bans, List<String> depleted) {
        // Each list is copied, and a null depleted list becomes empty.
        this.entries = new ArrayList<>(entries);
        this.bans = new ArrayList<>(bans);
        this.depleted = new ArrayList<>(depleted == null ? List.of() : depleted);
    }

    /**
     * These accessors return the packet's own lists, not copies.
     */
    public List<SoulStore.SoulEntry> entries() { return entries; }
    public List<String> bans() { return bans; }
    public List<String> depleted() { return depleted; }

    public static void encode(SyncSoulsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entries.size());
        for (SoulStore.SoulEntry entry : msg.entries) {
            buf.m_130072_(entry.id(), 256);
            // A null name is sent as an empty string, the same value entries reports for a missing
            // Name.
            buf.m_130072_(entry.nameJson() == null ? "" : entry.nameJson(), 8192);
            buf.m_130130_(entry.count());
            // The variant goes last; decode reads these four fields in this exact order.
            buf.m_130079_(entry.variant());
        }
        buf.m_130130_(msg.bans.size());
        for (String id : msg.bans) buf.m_130072_(id, 256);
        buf.m_130130_(msg.depleted.size());
        for (String id : msg.depleted) buf.m_130072_(id, 256);
    }

    public static SyncSoulsPacket decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        List<SoulStore.SoulEntry> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String id = buf.m_130136_(256);
            String name = buf.m_130136_(8192);
            int count = buf.m_130242_();
            // A null compound read back becomes an empty variant, so variant comparisons on the
            // client see an empty compound rather than null.
            CompoundTag nbt = buf.m_130260_();
            out.add(new SoulStore.SoulEntry(id, nbt == null ? new CompoundTag() : nbt, name, count));
        }
        int banCount = buf.m_130242_();
        List<String> bans = new ArrayList<>();
        for (int i = 0; i < banCount; i++) bans.add(buf.m_130136_(256));
        int depletedCount = buf.m_130242_();
        List<String> depleted = new ArrayList<>();
        for (int i = 0; i < depletedCount; i++) depleted.add(buf.m_130136_(256));
        return new SyncSoulsPacket(out, bans, depleted);
    }

    public static void handle(SyncSoulsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> SoulClient.set(msg.entries, msg.bans, msg.depleted)));
        ctx.get().setPacketHandled(true);
    }
}
