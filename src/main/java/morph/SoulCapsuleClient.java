package morph;

import net.minecraft.client.gui.screens.Screen;

/** Client-only key state access kept out of the dedicated-server item class path. */
public final class SoulCapsuleClient {
    private SoulCapsuleClient() {
    }

    /**
     * The tooltip caller checks FMLEnvironment.dist.isClient() first, so that call does not touch
     * Screen on a dedicated server.
     */
    public static boolean shiftDown() {
        return Screen.m_96638_();
    }
}
