package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client (trackers and self): a carrier started or stopped holding what it grabbed. The
 * client swings the carrier's arm on a grab (the fake morph copies the swing).
 */
public class DragonGrabAnimPacket {
    private final UUID playerId;
    private final boolean grabbing;

    public DragonGrabAnimPacket(UUID playerId, boolean grabbing) {
        this.playerId = playerId;
        this.grabbing = grabbing;
    }

    public static void encode(DragonGrabAnimPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.playerId.getMostSignificantBits());
        buf.writeLong(msg.playerId.getLeastSignificantBits());
        buf.writeBoolean(msg.grabbing);
    }

    public static DragonGrabAnimPacket decode(FriendlyByteBuf buf) {
        long msb = buf.readLong();
        long lsb = buf.readLong();
        return new DragonGrabAnimPacket(new UUID(msb, lsb), buf.readBoolean());
    }

    public static void handle(DragonGrabAnimPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (!msg.grabbing) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            Player carrier = mc.f_91073_.m_46003_(msg.playerId);
            // The two-argument swing only animates here; it sends no swing packet from the
            // local player.
            if (carrier != null) carrier.m_21011_(InteractionHand.MAIN_HAND, false);
        }));
        ctx.get().setPacketHandled(true);
    }
}
