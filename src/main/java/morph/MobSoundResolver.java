package morph;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The sounds a mob type makes, read from one probe entity per type (made, never added to the
 * level) through the mob's own sound methods. Those methods are protected, so they are called by
 * reflection under their SRG names, as the game runs them. Shared by the parrot mimic and
 * {@link MorphSoundHandler}.
 */
public final class MobSoundResolver {

    private MobSoundResolver() {}

    /** What {@link #invoke} answers when the method is missing or throws, unlike a real null. */
    static final Object FAILED = new Object();

    /** Methods found per "class#name", so the hierarchy is searched once. */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    /** Probe entity per type; remade when asked for another level. */
    private static final Map<EntityType<?>, LivingEntity> PROBES = new ConcurrentHashMap<>();

    /** The ambient sound of the type's mob; null when it has none or cannot be made. */
    public static SoundEvent ambient(EntityType<?> type, Level level) {
        LivingEntity probe = probe(type, level);
        if (!(probe instanceof Mob)) return null;
        return invoke(probe, "m_7515_", new Class<?>[0]) instanceof SoundEvent s ? s : null;
    }

    /** The cached living probe of the type in this level; null when the type makes no living entity. */
    static LivingEntity probe(EntityType<?> type, Level level) {
        if (type == null || level == null) return null;
        LivingEntity cached = PROBES.get(type);
        if (cached != null && cached.m_9236_() == level) return cached;
        Entity made = null;
        try {
            made = type.m_20615_(level);
        } catch (Throwable t) {
            made = null;
        }
        if (!(made instanceof LivingEntity living)) {
            MorphAbility.discardQuietly(made);
            return null;
        }
        PROBES.put(type, living);
        return living;
    }

    /**
     * Calls the named method declared on the target's class or a superclass and returns its
     * result; {@link #FAILED} when there is no target, or the method is missing or throws.
     */
    static Object invoke(Object target, String name, Class<?>[] params, Object... args) {
        if (target == null) return FAILED;
        String key = target.getClass().getName() + "#" + name;
        Method m = METHODS.get(key);
        if (m == null) {
            m = MorphDanceHandler.findMethod(target.getClass(), name, params);
            if (m == null) return FAILED;
            METHODS.put(key, m);
        }
        try {
            return m.invoke(target, args);
        } catch (Throwable t) {
            return FAILED;
        }
    }
}
