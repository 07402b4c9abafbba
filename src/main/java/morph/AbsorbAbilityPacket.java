/*
 * Carries a client's request to absorb one ability, identified only by its enum ordinal. The
 * ordinal is written and read symmetrically by encode and decode; handle then queues the work and
 * resolves the ordinal with AbsorbedAbility.byOrdinal before passing it to
 * AbsorbedAbilities.absorb.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/** İstemci -> sunucu: bir yeteneği emme isteği (yetenek ordinal'i ile). */
public class AbsorbAbilityPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final int ordinal;

    public AbsorbAbilityPacket(int ordinal) { this.ordinal = ordinal; }

    public int ordinal() { return ordinal; }

    public static void encode(AbsorbAbilityPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.ordinal);
    }

    public static AbsorbAbilityPacket decode(FriendlyByteBuf buf) {
        return new AbsorbAbilityPacket(buf.m_130242_());
    }

    public static void handle(AbsorbAbilityPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is dropped without logging.
            if (player == null) return;
            try {
                // An out-of-range ordinal yields null, which absorb rejects by returning false;
                // any thrown error is logged instead of escaping the queued task.
                AbsorbedAbilities.absorb(player, AbsorbedAbility.byOrdinal(msg.ordinal));
            } catch (Throwable t) {
                LOGGER.warn("[SoulBelt] emme istegi islenemedi: {}", t.toString());
            }
        });
        // Marked handled right away, before the queued work runs.
        context.setPacketHandled(true);
    }
}
