package morph;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps the server told of this client's absorb animation style (MorphAbsorptionStyle, saved on
 * the client): the style is sent with SyncAbsorbStylePacket on the first tick in a world and again
 * whenever the stored choice changes. Leaving the world forgets what was sent, since the server
 * drops the choice at logout.
 */
public final class AbsorbStyleSync {

    /** The style last sent this session; -1 before the first send. */
    private static int lastSent = -1;

    private AbsorbStyleSync() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        int style = MorphAbsorptionStyle.get(mc.f_91074_.m_20148_());
        if (style == lastSent) return;
        NetworkHandler.CHANNEL.sendToServer(new SyncAbsorbStylePacket(style));
        lastSent = style;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        lastSent = -1;
    }
}
