package morph;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Client -> server: yetenek tusu basildi/birakildi.
 * Server'da dogrulanir ve oyuncunun morph durumu guncellenir.
 *
 * 'released' true ise, birakma aninda 'holdTicks' tasinir
 * (BERK sarj sistemi icin basili tutma suresi).
 */
public class AbilityKeyPressedPacket {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final boolean pressed;
    /** Birakma aninda oyuncunun tusu basili tutma suresi (tick). Basma aninda 0. */
    private final int holdTicks;
    /** true ise bu paket TUSU BIRAKMA olayini temsil eder. */
    private final boolean released;

    /** Tek argumanli constructor (holdTicks 0, released false). */
    public AbilityKeyPressedPacket(boolean pressed) {
        // A press-only packet: holdTicks is 0 and released is false, so the handler always takes
        // the press path.
        this(pressed, 0, /*released*/ false);
    }

    /**
     * No range check is done here; holdTicks is passed on exactly as the client sent it.
     */
    public AbilityKeyPressedPacket(boolean pressed, int holdTicks, boolean released) {
        this.pressed = pressed;
        this.holdTicks = holdTicks;
        this.released = released;
    }

    /**
     * The field order (pressed, holdTicks, released) must match decode exactly, or every field
     * after a mismatch is misread.
     */
    public static void encode(AbilityKeyPressedPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.pressed);
        buf.m_130130_(msg.holdTicks);
        buf.writeBoolean(msg.released);
    }

    public static AbilityKeyPressedPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads happen in the same order encode
        // wrote them.
        return new AbilityKeyPressedPacket(buf.readBoolean(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(AbilityKeyPressedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued, and setPacketHandled runs right after queueing, not after the work
        // finishes.
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    if (player.m_6084_() && !player.m_5833_()) {
                        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                            // A release returns before the shifter gate and the active-morph
                            // check, so it is always recorded, and its pressed value is ignored.
                            if (msg.released) {
                                // Sarj birakildi — basili tutma suresiyle pending release isaretle.
                                BerkChargeState.setPendingRelease(player.m_20148_(), msg.holdTicks);
                                HydraAbilityHelper.onKeyReleased(player);
                                return;
                            }
                            // Basma: shifter-only kapisini sunucuda dogrula.
                            if (!ShifterGate.canMorph(player)) {
                                ShifterGate.deny(player);
                            } else if (cap.getCurrentMorph() != null) {
                                // Press state is stored only while a morph is active; otherwise
                                // the packet only logs.
                                MorphManager.setAbilityKeyPressed(player.m_20148_(), msg.pressed);
                            } else {
                                LOGGER.debug("Ability key pressed but player has no active morph: {}", player.m_7755_().getString());
                            }
                        });
                    } else {
                        LOGGER.warn("Invalid ability key packet from dead/spectator player: {}", player.m_7755_().getString());
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
