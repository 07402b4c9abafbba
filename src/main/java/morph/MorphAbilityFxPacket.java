package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-bound packet that visualises the result of a morph ability:
 * <ul>
 *   <li>{@link #FX_SONIC_BOOM}              - particle-line Sonic Boom</li>
 *   <li>{@link #FX_GUARDIAN_LASER_START}    - Guardian laser visual start</li>
 *   <li>{@link #FX_GUARDIAN_LASER_STOP}     - stop Guardian laser visual</li>
 *   <li>{@link #FX_WARDEN_CHARGE}           - Warden charge animation</li>
 *   <li>{@link #FX_IRON_GOLEM_ROSE}         - Iron Golem rose pose</li>
 *   <li>{@link #FX_WARDEN_SNIFF}            - Warden sniff animation</li>
 * </ul>
 */
public class MorphAbilityFxPacket {
    /**
     * These values travel on the wire and must match the cases in
     * MorphAbilityFxHandler.onFxPacket.
     */
    public static final int FX_SONIC_BOOM           = 0;
    public static final int FX_GUARDIAN_LASER_START = 1;
    public static final int FX_GUARDIAN_LASER_STOP  = 2;
    public static final int FX_WARDEN_CHARGE        = 3;
    public static final int FX_IRON_GOLEM_ROSE      = 4;
    public static final int FX_WARDEN_SNIFF         = 5;

    final int shooterId;
    final int targetId;   // negative if there is no target
    final int fxType;

    public MorphAbilityFxPacket(int shooterId, int targetId, int fxType) {
        this.shooterId = shooterId;
        this.targetId = targetId;
        this.fxType = fxType;
    }

    /**
     * Wire format is three ints in this order: shooterId, targetId, fxType.
     */
    public static void encode(MorphAbilityFxPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.shooterId);
        buf.writeInt(msg.targetId);
        buf.writeInt(msg.fxType);
    }

    public static MorphAbilityFxPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the order encode wrote.
        return new MorphAbilityFxPacket(buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(MorphAbilityFxPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Work is queued rather than run inline. The side check keeps the client handler from
        // running when the packet is received on the server.
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                MorphAbilityFxHandler.onFxPacket(msg);
            }
        });
        // The packet is marked handled on either side.
        ctx.get().setPacketHandled(true);
    }
}
