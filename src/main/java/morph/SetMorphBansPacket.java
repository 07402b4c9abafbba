/*
 * Client-to-server request that bans or unbans a batch of entity ids for the sender. The
 * constructor drops null and empty ids and keeps at most MAX_IDS, and decode caps the count it
 * reads the same way. On the server thread, the handler keeps only ids that parse as a
 * ResourceLocation present in BuiltInRegistries.f_256780_. It then stores them through
 * SoulStore.setBans and resyncs the ledger with SoulLedger.sync.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: toplu morph-yasak değişimi. */
public class SetMorphBansPacket {

    private static final int MAX_IDS = 512;

    private final List<String> ids = new ArrayList<>();
    private final boolean banned;

    public SetMorphBansPacket(List<String> ids, boolean banned) {
        if (ids != null) {
            for (String id : ids) {
                // Duplicates are kept. Ids past the 512th are dropped silently.
                if (id != null && !id.isEmpty() && this.ids.size() < MAX_IDS) {
                    this.ids.add(id);
                }
            }
        }
        this.banned = banned;
    }

    public List<String> ids() { return ids; }
    public boolean banned() { return banned; }

    public static void encode(SetMorphBansPacket msg, FriendlyByteBuf buf) {
        // Wire order is count, each id (at most 256 chars), then the flag, and decode reads them
        // in this order.
        buf.m_130130_(msg.ids.size());
        for (String id : msg.ids) buf.m_130072_(id, 256);
        buf.writeBoolean(msg.banned);
    }

    public static SetMorphBansPacket decode(FriendlyByteBuf buf) {
        // Capping the count bounds the list allocation whatever number arrives.
        int n = Math.min(buf.m_130242_(), MAX_IDS);
        List<String> ids = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ids.add(buf.m_130136_(256));
        return new SetMorphBansPacket(ids, buf.readBoolean());
    }

    public static void handle(SetMorphBansPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            List<String> clean = new ArrayList<>();
            for (String raw : msg.ids) {
                ResourceLocation rl = ResourceLocation.m_135820_(raw);
                if (rl == null || !BuiltInRegistries.f_256780_.m_7804_(rl)) continue;
                // The stored string is re-serialised from the parsed ResourceLocation, not copied
                // from the raw input.
                clean.add(rl.toString());
            }
            // Even when no id survives, setBans still gets an empty list and the ledger is still
            // resynced.
            SoulStore.setBans(player, clean, msg.banned);
            SoulLedger.sync(player);
        });
        // The packet is marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }
}
