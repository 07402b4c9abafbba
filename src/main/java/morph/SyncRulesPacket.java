/*
 * Serializes the global hand flag and per-mob hand rule strings, then passes both to
 * MorphClientRules on the client's main thread.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the global hand rule and the per-mob hand rules. */
public class SyncRulesPacket {
    private final boolean handGlobal;
    private final List<String> handPerMob;

    public SyncRulesPacket(boolean handGlobal, List<String> handPerMob) {
        this.handGlobal = handGlobal;
        // A null list becomes empty and any other is copied, so later changes to the caller's list
        // do not alter the packet.
        this.handPerMob = handPerMob == null ? List.of() : new ArrayList<>(handPerMob);
    }

    public static void encode(SyncRulesPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.handGlobal);
        buf.m_130130_(msg.handPerMob.size());
        // Each rule is written as a string of at most 96 characters, the same limit decode reads
        // with.
        for (String rule : msg.handPerMob) buf.m_130072_(rule, 96);
    }

    public static SyncRulesPacket decode(FriendlyByteBuf buf) {
        boolean global = buf.readBoolean();
        // The count read is clamped to the range 0 to 1024 before the list is sized, so a negative
        // or very large count does not size it.
        int count = Math.max(0, Math.min(1024, buf.m_130242_()));
        List<String> rules = new ArrayList<>(count);
        for (int i = 0; i < count; i++) rules.add(buf.m_130136_(96));
        return new SyncRulesPacket(global, rules);
    }

    public static void handle(SyncRulesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // Checks the reception side rather than using DistExecutor; work received on the
            // server side is ignored.
            if (!context.getDirection().getReceptionSide().isClient()) return;
            MorphClientRules.apply(msg.handGlobal, msg.handPerMob);
        });
        context.setPacketHandled(true);
    }
}
