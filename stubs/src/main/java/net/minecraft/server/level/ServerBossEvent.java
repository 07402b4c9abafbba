// Stand-in for net.minecraft.server.level.ServerBossEvent (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A boss bar shown to a set of players. As the game's boss-event packets would, each change reaches
 * the boss overlay of this process's client when that client's player is among the players.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    @Override
    public void m_6456_(Component name) {
        super.m_6456_(name);
        sendUpdate();
    }

    @Override
    public void m_142711_(float progress) {
        super.m_142711_(progress);
        sendUpdate();
    }

    @Override
    public void m_6451_(BossBarColor color) {
        super.m_6451_(color);
        sendUpdate();
    }

    public void m_6543_(ServerPlayer player) {
        if (players.add(player) && visible && player == localPlayer()) sendUpdate();
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player) && visible && player == localPlayer()) sendRemove(player);
    }

    public void m_7706_() {
        ServerPlayer local = localPlayer();
        if (visible && local != null && players.contains(local)) sendRemove(local);
        players.clear();
    }

    public void m_8321_(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        ServerPlayer local = localPlayer();
        if (visible) sendUpdate();
        else if (local != null && players.contains(local)) sendRemove(local);
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }

    private static ServerPlayer localPlayer() {
        return SimpleChannel.connectedPlayer.get();
    }

    /** The bar as it is now, to the local client when it sees the bar. */
    private void sendUpdate() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer local = localPlayer();
        if (minecraft == null || local == null || !visible || !players.contains(local)) return;
        minecraft.f_91065_.m_93090_().update(this);
    }

    private void sendRemove(ServerPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) minecraft.f_91065_.m_93090_().remove(m_18860_());
    }
}
