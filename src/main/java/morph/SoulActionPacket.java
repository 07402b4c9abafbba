/*
 * Client-to-server request for soul-inventory actions. At present the handler acts only on RELEASE
 * (0), which calls SoulLedger.release. The constructor normalises every field: a null id becomes
 * "", a null variant becomes an empty tag and the amount is clamped to 1..SoulLedger.MAX_RELEASE.
 * Since decode goes through the same constructor, values arriving from the network are normalised
 * the same way.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: ruh envanterindeki ruh eylemleri.
 *
 * <ul>
 *   <li>{@link #RELEASE} — ruhu {@link SoulLedger#release} ile bırakır.</li>
 * </ul>
 */
public class SoulActionPacket {

    public static final int RELEASE = 0;

    private final int action;
    private final String id;
    private final CompoundTag variant;
    private final int amount;
    private final boolean bound;

    public SoulActionPacket(int action, String id, CompoundTag variant, int amount, boolean bound) {
        this.action = action;
        this.id = id == null ? "" : id;
        this.variant = variant == null ? new CompoundTag() : variant;
        // For example, 0 or −5 becomes 1, and anything above SoulLedger.MAX_RELEASE becomes that
        // maximum.
        this.amount = Math.max(1, Math.min(amount, SoulLedger.MAX_RELEASE));
        this.bound = bound;
    }

    /**
     * Leaves bound false; the three-argument form below also fixes the amount at 1.
     */
    public SoulActionPacket(int action, String id, CompoundTag variant, int amount) {
        this(action, id, variant, amount, false);
    }

    public SoulActionPacket(int action, String id, CompoundTag variant) {
        this(action, id, variant, 1, false);
    }

    public int action() { return action; }
    public String id() { return id; }
    public CompoundTag variant() { return variant; }
    public int amount() { return amount; }
    public boolean bound() { return bound; }

    public static void encode(SoulActionPacket msg, FriendlyByteBuf buf) {
        // Field order here must match the reads in decode.
        buf.m_130130_(msg.action);
        buf.m_130072_(msg.id, 256);
        buf.m_130079_(msg.variant);
        buf.m_130130_(msg.amount);
        buf.writeBoolean(msg.bound);
    }

    public static SoulActionPacket decode(FriendlyByteBuf buf) {
        int action = buf.m_130242_();
        String id = buf.m_130136_(256);
        CompoundTag variant = buf.m_130260_();
        int amount = buf.m_130242_();
        boolean bound = buf.readBoolean();
        // A null tag read here is replaced with an empty one by the constructor.
        return new SoulActionPacket(action, id, variant, amount, bound);
    }

    public static void handle(SoulActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Any other action value is ignored, and the packet is still marked handled.
            if (msg.action == RELEASE) {
                SoulLedger.release(player, msg.id, msg.variant, msg.amount, msg.bound);
            }
        });
        context.setPacketHandled(true);
    }
}
