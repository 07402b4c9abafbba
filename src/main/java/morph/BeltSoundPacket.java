/*
 * Carries a belt sound style ordinal in both directions. On the server the chosen ordinal is
 * clamped, stored in the sender's capability, played, confirmed in the action bar and echoed back
 * to that player, so the client's copy ends up matching the value the server kept. On the client
 * the received ordinal is written to the local player's capability.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class BeltSoundPacket {
    private final int ordinal;

    public BeltSoundPacket(int ordinal) {
        this.ordinal = ordinal;
    }

    public int ordinal() {
        return ordinal;
    }

    public static void encode(BeltSoundPacket msg, FriendlyByteBuf buf) {
        // decode must read the same encoding written here, or the ordinal comes out wrong.
        buf.m_130130_(msg.ordinal);
    }

    public static BeltSoundPacket decode(FriendlyByteBuf buf) {
        return new BeltSoundPacket(buf.m_130242_());
    }

    public static void handle(BeltSoundPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (context.getDirection().getReceptionSide().isServer()) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) return;
                try {
                    int safe = BeltSoundStyle.clamp(msg.ordinal);
                    player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> cap.setBeltSoundStyle(safe));
                    BeltSoundStyle style = BeltSoundStyle.byOrdinal(safe);
                    style.play(player.m_9236_(), player);
                    player.m_5661_(Component.m_237110_("morph.belt.sound.set", Component.m_237115_(style.key())), true);
                    // Echoes the clamped value, not the requested one.
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new BeltSoundPacket(safe));
                } catch (Throwable t) {
                }
            });
        } else {
            // DistExecutor keeps the client-only Minecraft code from being loaded on a dedicated
            // server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ == null) return;
                mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .ifPresent(cap -> cap.setBeltSoundStyle(msg.ordinal));
            }));
        }
        // Marked handled right away, before the queued work runs.
        context.setPacketHandled(true);
    }
}
