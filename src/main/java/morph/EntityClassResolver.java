package morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The runtime class of an entity type, found by making one probe entity (not added to the level)
 * and cached per type. Modded types only say what they are through their class, so rules such as
 * "spider family" or "water animal" ask here.
 */
public final class EntityClassResolver {

    private EntityClassResolver() {}

    /** Resolved classes per type; types that could not be made are not stored. */
    private static final Map<EntityType<?>, Class<?>> CACHE = new ConcurrentHashMap<>();

    /**
     * The type's entity class: from the cache, else from a probe made in the given level. Null
     * when the type is unknown and no level is given, or the probe cannot be made.
     */
    public static Class<?> classOf(EntityType<?> type, Level level) {
        if (type == null) return null;
        Class<?> cached = CACHE.get(type);
        if (cached != null || level == null) return cached;
        Entity probe = null;
        try {
            probe = type.m_20615_(level);
            if (probe == null) return null;
            Class<?> cls = probe.getClass();
            CACHE.put(type, cls);
            return cls;
        } catch (Throwable t) {
            return null;
        } finally {
            MorphAbility.discardQuietly(probe);
        }
    }

    /**
     * The type's entity class without a level at hand: from the cache, else probed in the running
     * server's overworld. Null when neither works.
     */
    public static Class<?> classOfAny(EntityType<?> type) {
        if (type == null) return null;
        Class<?> cached = CACHE.get(type);
        if (cached != null) return cached;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return server == null ? null : classOf(type, server.m_129783_());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Spiders, cave spiders and every mob whose class extends the spider: they climb walls and
     * walk through cobwebs. Without a known class only the two vanilla spiders count.
     */
    public static boolean isSpiderFamily(EntityType<?> type, Level level) {
        if (type == null) return false;
        if (type == EntityType.f_20479_ || type == EntityType.f_20554_) return true;
        Class<?> cls = classOf(type, level);
        return cls != null && Spider.class.isAssignableFrom(cls);
    }

    /** Forgets every resolved class. */
    public static void clearCache() {
        CACHE.clear();
    }
}
