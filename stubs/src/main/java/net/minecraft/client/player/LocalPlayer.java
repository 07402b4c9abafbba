// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The player this client controls; the example host creates it with the same profile as its server player. */
public class LocalPlayer extends AbstractClientPlayer {
    /** input */
    public Input f_108618_ = new Input();
    private boolean spectator;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Host side: mirror the server player's spectator mode. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return spectator;
    }

    /** isCreative: creative players may build instantly */
    public boolean m_7500_() {
        return m_150110_().f_35937_;
    }

    /** onUpdateAbilities: nothing to send in the stand-in */
    public void m_6885_() {
    }

    /** displayClientMessage: shown as any player's message */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        super.m_5661_(message, overlay);
    }
}
