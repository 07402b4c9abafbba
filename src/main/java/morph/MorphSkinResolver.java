package morph;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Client side: makes sure a player disguise has a profile with skin textures before its fake
 * player is built. The server sends the textures with the morph when it found them; when it did
 * not, and the disguised player is in the client's level, that player's own profile (which
 * carries the textures) is taken. Nothing is fetched from the network here.
 */
public final class MorphSkinResolver {

    private MorphSkinResolver() {}

    public static void ensureSkin(PlayerMorphData data) {
        if (data == null || data.getPlayerUUID() == null) return;
        if (hasTextures(data.resolveProfile())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;
        UUID id = data.getPlayerUUID();
        Player online = mc.f_91073_.m_46003_(id);
        if (online == null) return;
        GameProfile profile = online.m_36316_();
        // Only a profile that carries textures is taken; a bare one would add nothing.
        if (hasTextures(profile)) data.setGameProfile(profile);
    }

    private static boolean hasTextures(GameProfile profile) {
        return profile != null && profile.getProperties().containsKey("textures");
    }
}
