// Stand-in for net.minecraft.client.player.AbstractClientPlayer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player on the client; its skin comes from its profile. */
public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null ? minecraft.m_91109_().m_240306_(m_36316_()) : DefaultPlayerSkin.m_118627_(m_20148_());
    }

    /** getModelName: "slim" when the profile's skin says so, else "default" */
    public String m_108564_() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) return "default";
        var skin = minecraft.m_91109_().m_118815_(m_36316_())
                .get(com.mojang.authlib.minecraft.MinecraftProfileTexture.Type.SKIN);
        return skin != null && "slim".equals(skin.getMetadata("model")) ? "slim" : "default";
    }
}
