package morph;

import net.minecraft.client.Minecraft;

/**
 * Client only (kept apart so MorphPartEntity never loads Minecraft on a server): the local
 * player's own morph parts are not pickable, so its crosshair passes through its own body.
 */
public final class MorphPartPickGuard {

    private MorphPartPickGuard() {}

    /** True when the part's owner is the local player. */
    public static boolean ownedByLocalPlayer(int ownerEntityId) {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91074_ != null && mc.f_91074_.m_19879_() == ownerEntityId;
    }
}
