/*
 * Carries two booleans from server to client and writes them into the morph capability of the
 * entity held in the client's field. The values are sent as shifter, then decided, and applied
 * together so the capability never holds a new shifter value with an old decided value.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the genetic shifter flag and whether it has been decided. */
public class SyncShifterPacket {
    private final boolean shifter;
    private final boolean decided;

    public SyncShifterPacket(boolean shifter, boolean decided) {
        this.shifter = shifter;
        this.decided = decided;
    }

    public static void encode(SyncShifterPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.shifter);
        buf.writeBoolean(msg.decided);
    }

    public static SyncShifterPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first boolean read becomes shifter,
        // matching encode's order.
        return new SyncShifterPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(SyncShifterPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft mc = Minecraft.m_91087_();
            // When that field is empty the values are dropped, not kept for later.
            if (mc.f_91074_ == null) return;
            mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                cap.setShifter(msg.shifter);
                cap.setShifterDecided(msg.decided);
            });
        }));
        // Runs at once, outside the queued work, so the packet counts as handled on either side.
        ctx.get().setPacketHandled(true);
    }
}
