/*
 * Carries a mutant-form action from a client key press to the server as an action byte plus a
 * hotbar slot. encode writes the byte then the VarInt slot, and decode reads them back in that
 * same order, so the two must change together. handle runs the work on the server thread. It stops
 * if the packet did not arrive server-side or the sender fails the player checks. It then applies
 * the morph gate, requires a current morph and applies belt restrictions before dispatching to
 * MutantMorphHandler by the morph's registry path.
 */
package morph;

import java.util.function.Supplier;

import morph.handler.MutantMorphHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * MUTANT AKSİYONU (tuş → sunucu). C→S.
 */
public class MutantActionPacket {
    public static final byte ACTION_PRIMARY = 0;
    public static final byte ACTION_SECONDARY = 1;
    public static final byte ACTION_JUMP = 2;
    public static final byte ACTION_THROW = 3;
    private final byte action;
    /** THROW için hotbar slotu (-1 = belirtilmedi). Yalnız ACTION_THROW'da anlamlıdır. */
    private final int slot;

    /** Slotsuz kurucu. */
    public MutantActionPacket(byte action) { this(action, -1); }

    public MutantActionPacket(byte action, int slot) { this.action = action; this.slot = slot; }

    public static void encode(MutantActionPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.m_130130_(msg.slot); // VarInt
    }

    public static MutantActionPacket decode(FriendlyByteBuf buf) {
        // Argument order mirrors encode: action byte first, then slot.
        return new MutantActionPacket(buf.readByte(), buf.m_130242_());
    }

    public static void handle(MutantActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;

            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                if (!ShifterGate.canMorph(player)) { ShifterGate.deny(player); return; }
                if (cap.getCurrentMorph() == null) return;
                if (BeltRestrictions.blocksAbility(player)) {
                    BeltRestrictions.notifyMissing(player); return;
                }
                ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
                if (key == null) return;
                // Only the path is passed on, so the handler never sees the namespace.
                String id = key.m_135815_();
                if (msg.action == ACTION_SECONDARY) {
                    // The value 4.0 is the range handed to findLookTarget; its result may be
                    // whatever that method returns when nothing is found.
                    MutantMorphHandler.secondary(player, id, MutantMorphHandler.findLookTarget(player, 4.0));
                } else if (msg.action == ACTION_THROW) {
                    MutantMorphHandler.throwHeldBlock(player, msg.slot);
                } else if (msg.action == ACTION_JUMP) {
                    MutantMorphHandler.jumpAttack(player, id);
                } else {
                    // Any other byte lands here, including ACTION_PRIMARY and unknown values. For
                    // example, a byte of 7 runs primary.
                    MutantMorphHandler.primary(player, id);
                }
            });
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
