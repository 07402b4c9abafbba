/*
 * Sends two admin flags to the client, where they are handed to MorphWarnings and McaSupport on
 * the main thread.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Mirrors the admin flags onto the client. */
public class SyncAdminFlagsPacket {
    private final boolean muteWarnings;
    private final boolean staffSlot;

    public SyncAdminFlagsPacket(boolean muteWarnings, boolean staffSlot) {
        this.muteWarnings = muteWarnings;
        this.staffSlot = staffSlot;
    }

    public static void encode(SyncAdminFlagsPacket msg, FriendlyByteBuf buf) {
        // Write order must match the argument order in decode: the mute flag first, then the staff
        // slot flag.
        buf.writeBoolean(msg.muteWarnings);
        buf.writeBoolean(msg.staffSlot);
    }

    public static SyncAdminFlagsPacket decode(FriendlyByteBuf buf) {
        return new SyncAdminFlagsPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(SyncAdminFlagsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the physical client; elsewhere the queued work does nothing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            MorphWarnings.applyRemote(msg.muteWarnings);
            McaSupport.applyStaffSlotRemote(msg.staffSlot);
        }));
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
