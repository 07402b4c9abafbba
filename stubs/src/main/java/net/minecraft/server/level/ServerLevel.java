// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A server level: keeps its entities by id and UUID, ticks them and answers look-ups. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    /** The host's clients learn of the level's new entities (the game sends the spawn as the entity is added). */
    public static Runnable entityAdded = () -> { };

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    // ----- entities -----

    /**
     * Adds the entity unless Forge's EntityJoinLevelEvent is cancelled or its UUID is taken. Every
     * player in the level sees every entity in it: a new entity starts being seen by the players, a
     * new player starts seeing the entities already there.
     */
    @Override
    public boolean m_7967_(Entity entity) {
        purgeRemoved();
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        List<Entity> already = new ArrayList<>(entitiesById.values());
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        for (ServerPlayer player : new ArrayList<>(players)) startTracking(player, entity);
        if (entity instanceof ServerPlayer player) {
            players.add(player);
            for (Entity other : already) startTracking(player, other);
        }
        entityAdded.run();
        return true;
    }

    /** The player starts seeing the entity (Forge posts PlayerEvent.StartTracking after the pairing). */
    private static void startTracking(ServerPlayer player, Entity entity) {
        entity.m_6457_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    /** Drops removed entities; players stop seeing them, and a removed player stops seeing the rest. */
    private void purgeRemoved() {
        List<Entity> removed = entitiesById.values().stream().filter(Entity::m_213877_).toList();
        if (removed.isEmpty()) return;
        entitiesById.values().removeIf(Entity::m_213877_);
        entitiesByUuid.values().removeIf(Entity::m_213877_);
        players.removeIf(Entity::m_213877_);
        for (Entity gone : removed) {
            for (ServerPlayer player : players) gone.m_6452_(player);
            if (gone instanceof ServerPlayer player) {
                for (Entity other : entitiesById.values()) other.m_6452_(player);
            }
        }
    }

    @Override
    public Entity m_6815_(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Entity m_8791_(UUID id) {
        Entity entity = entitiesByUuid.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Iterable<Entity> m_8583_() {
        purgeRemoved();
        return new ArrayList<>(entitiesById.values());
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        purgeRemoved();
        return new ArrayList<>(players);
    }

    @Override
    protected Collection<Entity> entities() {
        return entitiesById.values();
    }

    // ----- ticking -----

    /** One tick: time moves on and every entity that is not riding ticks; removed ones are dropped. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (!entity.m_213877_() && !entity.m_20159_()) entity.m_8119_();
        }
        purgeRemoved();
    }

    // ----- effects for clients -----

    /** Particles are sent to the players nearby; no client draws them in the stand-in. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return 0;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
