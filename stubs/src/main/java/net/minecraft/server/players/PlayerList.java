// Stand-in for net.minecraft.server.players.PlayerList (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The saved player data by UUID (the world's playerdata folder; kept in memory by the stand-in). */
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    /** Each player's advancement progress by UUID: it outlives the player entity (respawn, relog). */
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    /** getPlayerAdvancements: the progress of that player's UUID, now told of by this player. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements progress = advancements.computeIfAbsent(player.m_20148_(), k -> new PlayerAdvancements());
        progress.setPlayer(player);
        return progress;
    }

    /**
     * Joins a player (placeNewPlayer without a network connection): the player loads its saved data
     * (if it has played here before), gets its game connection, is listed, its profile cached, it is
     * added to its level, and PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = playerData.get(player.m_20148_());
        if (saved != null) player.m_20258_(saved);
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        server.m_129927_().m_11061_(player.m_36316_());
        player.m_9236_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: posts PlayerLoggedOutEvent, saves the player's data, takes it out of its level and unlists it. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerData.put(player.m_20148_(), player.m_20240_(new CompoundTag()));
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * respawn: the dead player leaves the level; a new player of the same profile takes its place and
     * connection, copies from the old one (PlayerEvent.Clone), keeps its id and joins the level; then
     * PlayerRespawnEvent is posted. The new player (the caller places it at the spawn).
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        players.remove(player);
        player.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = player.m_284548_();
        ServerPlayer respawned = new ServerPlayer(server, level, player.m_36316_());
        respawned.f_8906_ = player.f_8906_;
        if (respawned.f_8906_ != null) respawned.f_8906_.f_9743_ = respawned;
        respawned.m_9015_(player, keepEverything);
        respawned.m_20234_(player.m_19879_());
        level.m_7967_(respawned);
        players.add(respawned);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, keepEverything));
        return respawned;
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
