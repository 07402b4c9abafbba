// Stand-in for net.minecraft.server.level.ServerBossEvent (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar shown to a set of players (no client to draw it in the stand-in). */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void m_6543_(ServerPlayer player) {
        players.add(player);
    }

    public void m_6539_(ServerPlayer player) {
        players.remove(player);
    }

    public void m_7706_() {
        players.clear();
    }

    public void m_8321_(boolean visible) {
        this.visible = visible;
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }
}
