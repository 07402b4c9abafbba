// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft 1.20.1): an entity's synced fields (one process: no sending).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final Entity entity;
    /**
     * A plain HashMap with no lock, unlike the game's, which guards its items with a read-write
     * lock.
     */
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: the next free id of the class, after those of its superclasses */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(clazz)) {
            id = ENTITY_ID_POOL.get(clazz) + 1;
        } else {
            int last = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ENTITY_ID_POOL.containsKey(c)) {
                    last = ENTITY_ID_POOL.get(c);
                    break;
                }
            }
            id = last + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ENTITY_ID_POOL.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define: the starting value of a field */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (values.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        values.put(id, value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        int id = key.m_135015_();
        if (!values.containsKey(id)) throw new IllegalArgumentException("Unknown synced data id " + id + " of " + entity);
        return (T) values.get(id);
    }

    /** set: a changed value is reported to the entity */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        T old = m_135370_(key);
        if (!Objects.equals(old, value)) {
            values.put(key.m_135015_(), value);
            entity.m_7350_(key);
        }
    }
}
