package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Mowzie's Mobs' own player abilities and effect entities, used by morphs of its mobs. Abilities
 * are the static ability types of Mowzie's ability handler, named by field ("ICE_BREATH_ABILITY");
 * effect entities are named by class and spawned through their registered type
 * ({@code mowziesmobs:<snake_case name>}). Everything is reflection: without Mowzie's Mobs each
 * call answers false / null and the caller uses its own fallback.
 */
public final class MowzieAbilityBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String NAMESPACE = "mowziesmobs";

    private static final String ABILITY_HANDLER = "com.bobmowzie.mowziesmobs.server.ability.AbilityHandler";
    private static final String CAMERA_SHAKE = "com.bobmowzie.mowziesmobs.server.entity.effects.EntityCameraShake";

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MISSING = new ConcurrentHashMap<>();

    private MowzieAbilityBridge() {
    }

    /**
     * Starts the ability through the handler's own message, which checks whether the player may
     * use it. True only when it is the player's active ability afterwards.
     */
    public static boolean activate(Player player, String abilityName) {
        if (player == null || abilityName == null || player.m_9236_().f_46443_) return false;
        Object handler = handler();
        Object type = abilityType(abilityName);
        if (handler == null || type == null) return false;
        try {
            Method send = find(handler.getClass(), "sendAbilityMessage", 2);
            if (send == null) return false;
            send.invoke(handler, player, type);
            return type.equals(call(call(capability(player), "getActiveAbility"), "getAbilityType"));
        } catch (Throwable t) {
            LOGGER.debug("[MowzieAbilityBridge] {} failed: {}", abilityName, t.toString());
            return false;
        }
    }

    /** Ends the ability when it is the player's active one. */
    public static void deactivate(Player player, String abilityName) {
        if (player == null || abilityName == null) return;
        Object type = abilityType(abilityName);
        Object active = call(capability(player), "getActiveAbility");
        if (type != null && active != null && type.equals(call(active, "getAbilityType"))) {
            call(active, "end");
        }
    }

    /** Class name of the player's active Mowzie ability; null when none. */
    public static String activeAbilityClassName(Player player) {
        Object active = call(capability(player), "getActiveAbility");
        return active == null ? null : active.getClass().getName();
    }

    /** One tick of the player's ability capability. */
    public static void tickCapability(Player player) {
        Object cap = capability(player);
        if (cap != null) call(cap, "tick", player);
    }

    /**
     * Spawns the named effect entity at {@code at}, facing and cast by the player. When
     * {@code launched}, it flies along the look at {@code speed}. Null when it cannot be made.
     */
    public static Entity spawnEffectEntity(Player player, String className, Vec3 at, boolean launched, double speed) {
        Entity e = createEffect(player, className, at);
        if (e == null) return null;
        if (launched) {
            Vec3 look = player.m_20154_();
            if (e instanceof Projectile p) {
                p.m_5602_(player);
                p.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, (float) speed, 0f);
            } else {
                e.m_20256_(look.m_82490_(speed));
            }
        }
        return add(player.m_9236_(), e);
    }

    /** Spawns the named effect entity standing at the target point, cast by the player. */
    public static Entity spawnTargetedEffect(Player player, String className, Vec3 at) {
        Entity e = createEffect(player, className, at);
        return e == null ? null : add(player.m_9236_(), e);
    }

    /** Mowzie's camera shake for everyone near {@code at}; nothing without Mowzie's Mobs. */
    public static void cameraShake(Level level, Vec3 at, float radius, float magnitude, int duration, int decay) {
        if (level == null || at == null || level.f_46443_) return;
        Class<?> cls = cls(CAMERA_SHAKE);
        if (cls == null) return;
        try {
            Method m = find(cls, "cameraShake", 6);
            if (m != null) m.invoke(null, level, at, radius, magnitude, duration, decay);
        } catch (Throwable t) {
            LOGGER.debug("[MowzieAbilityBridge] camera shake failed: {}", t.toString());
        }
    }

    // ==================== HELPERS ====================

    /** The handler singleton (its INSTANCE). */
    private static Object handler() {
        Class<?> cls = cls(ABILITY_HANDLER);
        if (cls == null) return null;
        try {
            return cls.getField("INSTANCE").get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object abilityType(String name) {
        Class<?> cls = cls(ABILITY_HANDLER);
        if (cls == null) return null;
        try {
            return cls.getField(name).get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object capability(Player player) {
        Object handler = handler();
        return player == null || handler == null ? null : call(handler, "getAbilityCapability", player);
    }

    /**
     * The effect's type is {@code mowziesmobs:<name>} from the class's simple name without its
     * "Entity" prefix ("EntityIceBreath" gives "ice_breath"). The caster is set when the entity
     * has a caster field or setter.
     */
    private static Entity createEffect(Player player, String className, Vec3 at) {
        if (player == null || className == null || at == null || player.m_9236_().f_46443_) return null;
        Class<?> cls = cls(className);
        if (cls == null) return null;
        try {
            ResourceLocation id = new ResourceLocation(NAMESPACE, typePath(cls.getSimpleName()));
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) return null;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity e = type == null ? null : type.m_20615_(player.m_9236_());
            if (e == null || !cls.isInstance(e)) return null;
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
            setCaster(e, player);
            return e;
        } catch (Throwable t) {
            LOGGER.debug("[MowzieAbilityBridge] {} failed: {}", className, t.toString());
            return null;
        }
    }

    private static Entity add(Level level, Entity e) {
        try {
            return level.m_7967_(e) ? e : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void setCaster(Entity e, Player player) {
        for (Class<?> c = e.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("caster");
                if (f.getType().isInstance(player)) {
                    f.setAccessible(true);
                    f.set(e, player);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        call(e, "setCaster", player);
    }

    /** "EntityIceBreath" gives "ice_breath". */
    private static String typePath(String simpleName) {
        String s = simpleName.startsWith("Entity") ? simpleName.substring(6) : simpleName;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c) && i > 0) b.append('_');
            b.append(Character.toLowerCase(c));
        }
        return b.toString().toLowerCase(Locale.ROOT);
    }

    /** Cached Class.forName; a missing class is not looked up again. */
    private static Class<?> cls(String name) {
        Class<?> c = CLASSES.get(name);
        if (c != null || MISSING.containsKey(name)) return c;
        try {
            c = Class.forName(name);
            CLASSES.put(name, c);
            return c;
        } catch (Throwable t) {
            MISSING.put(name, Boolean.TRUE);
            return null;
        }
    }

    private static Method find(Class<?> cls, String name, int params) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) return m;
        }
        return null;
    }

    /** Public method by name and argument count; null on any miss or failure. */
    private static Object call(Object target, String name, Object... args) {
        if (target == null) return null;
        Method m = find(target.getClass(), name, args.length);
        if (m == null) return null;
        try {
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }
}
