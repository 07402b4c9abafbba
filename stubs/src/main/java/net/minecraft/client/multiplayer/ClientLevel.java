// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/** The client's level: the entities the client knows, by id (the example host adds them), and look-ups among them. */
public class ClientLevel extends Level {
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel() {
        super(Level.f_46428_, true);
    }

    /** Host side: the client now knows this entity, unless an EntityJoinLevelEvent listener cancels it (as in Forge). */
    public void addEntity(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return;
        entitiesById.put(entity.m_19879_(), entity);
        if (entity instanceof AbstractClientPlayer player && !players.contains(player)) players.add(player);
    }

    /** Host side: the client forgets this entity. */
    public void removeEntity(int id) {
        Entity removed = entitiesById.remove(id);
        if (removed != null) players.remove(removed);
    }

    /** Host side, once per client tick: the game time and the day time go up one (ClientLevel#tickTime). */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** getEntity */
    @Override
    public Entity m_6815_(int id) {
        return entitiesById.get(id);
    }

    @Override
    protected Collection<Entity> entities() {
        return entitiesById.values();
    }

    /** players */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return players;
    }
}
