/*
 * Carries an absorbed-ability bitmask to the client and stores it in the local player's morph
 * capability on the main thread. The constructor passes the mask through AbsorbedAbility.sanitize,
 * so both the sender's value and the decoded value are sanitized.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncAbsorbedAbilitiesPacket {
    private final int mask;

    public SyncAbsorbedAbilitiesPacket(int mask) {
        this.mask = AbsorbedAbility.sanitize(mask);
    }

    public int mask() { return mask; }

    public static void encode(SyncAbsorbedAbilitiesPacket msg, FriendlyByteBuf buf) {
        // Written as a variable-length int, which decode reads back the same way.
        buf.m_130130_(msg.mask);
    }

    public static SyncAbsorbedAbilitiesPacket decode(FriendlyByteBuf buf) {
        return new SyncAbsorbedAbilitiesPacket(buf.m_130242_());
    }

    public static void handle(SyncAbsorbedAbilitiesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft mc = Minecraft.m_91087_();
            // With no local player the update is dropped, not kept for later.
            if (mc.f_91074_ == null) return;
            mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
                    cap.setAbsorbedAbilities(msg.mask));
        }));
        ctx.get().setPacketHandled(true);
    }
}
