// Stand-in for net.minecraft.server.players.PlayerList (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Joins a player (placeNewPlayer without a network connection): the player gets its game
     * connection, is listed, its profile cached, it is added to its level, and
     * PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        server.m_129927_().m_11061_(player.m_36316_());
        player.m_9236_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: posts PlayerLoggedOutEvent, then unlists the player. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer(UUID) */
    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    /** getPlayerByName */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }
}
