package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Animations of modded morph bodies that use the common "animated entity" shape (Citadel /
 * LLibrary style, also Mutant Monsters): the mob class holds static animation constants such as
 * {@code ANIMATION_WINGBLAST} and the entity has {@code setAnimation(anim)} and
 * {@code setAnimationTick(int)}. Everything is found by name with reflection, so a mob without
 * that shape is simply left alone.
 *
 * <p>Client input marks what the body should play; {@link #onTick} plays it on the next
 * animation tick. When the body's own entity tick failed ({@link #markTickOk}), onTick also
 * advances the animation tick so a started animation still runs to its end.
 */
public final class ModdedMorphAnimationBridge {

    private static final int ABILITY = 1;
    private static final int ABILITY_SNEAK = 2;
    private static final int GROUND = 4;

    /** First constant the body has wins. */
    private static final List<String> ABILITY_ANIMATIONS =
            List.of("ANIMATION_FIRECHARGE", "ANIMATION_ROAR", "ANIMATION_SPEAK", "ANIMATION_ATTACK", "ANIMATION_BITE");
    private static final List<String> SNEAK_ANIMATIONS =
            List.of("ANIMATION_WINGBLAST", "ANIMATION_TAILWHACK", "ANIMATION_ROAR");
    private static final List<String> GROUND_ANIMATIONS =
            List.of("SLAM_ANIMATION", "ANIMATION_SLAM", "LAND_ANIMATION");

    /** Pending marks per player entity id. */
    private static final Map<Integer, Integer> PENDING = new ConcurrentHashMap<>();
    /** Player entity ids whose body's last entity tick failed. */
    private static final Map<Integer, Boolean> TICK_FAILED = new ConcurrentHashMap<>();

    private static final Map<String, Object> CONSTANTS = new ConcurrentHashMap<>();
    private static final Object MISSING = new Object();

    private ModdedMorphAnimationBridge() {
    }

    public static void onTick(Player player, LivingEntity fake) {
        if (player == null || fake == null) {
            return;
        }
        int id = player.m_19879_();
        Integer marks = PENDING.remove(id);
        if (marks != null) {
            if ((marks & GROUND) != 0) playFirst(fake, GROUND_ANIMATIONS);
            if ((marks & ABILITY_SNEAK) != 0) playFirst(fake, SNEAK_ANIMATIONS);
            else if ((marks & ABILITY) != 0) playFirst(fake, ABILITY_ANIMATIONS);
        }
        if (TICK_FAILED.containsKey(id)) {
            advanceAnimationTick(fake);
        }
    }

    public static void markTickOk(int entityId, boolean ok) {
        if (ok) TICK_FAILED.remove(entityId);
        else TICK_FAILED.put(entityId, Boolean.TRUE);
    }

    /** Ground ability (frostmaw quake) pressed on the client. */
    public static void markGroundAbility(int entityId) {
        PENDING.merge(entityId, GROUND, (a, b) -> a | b);
    }

    public static void markAbilityPressed(int entityId, boolean sneaking) {
        PENDING.merge(entityId, sneaking ? ABILITY_SNEAK : ABILITY, (a, b) -> a | b);
    }

    /**
     * Sets the body's animation to the static constant of that exact name and restarts its tick.
     * Returns whether it was set; a missing constant or method is not an error.
     */
    public static boolean playExactAnimation(LivingEntity entity, String animationField) {
        if (entity == null || animationField == null) {
            return false;
        }
        Object animation = constant(entity.getClass(), animationField);
        if (animation == null) {
            return false;
        }
        try {
            Method set = method(entity, "setAnimation", animation);
            if (set == null) {
                return false;
            }
            set.invoke(entity, animation);
            Method tick = method(entity, "setAnimationTick", 0);
            if (tick != null) {
                tick.invoke(entity, 0);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void playFirst(LivingEntity fake, List<String> names) {
        for (String name : names) {
            if (playExactAnimation(fake, name)) {
                return;
            }
        }
    }

    /** getAnimationTick() + 1 through setAnimationTick, while an animation is set. */
    private static void advanceAnimationTick(LivingEntity fake) {
        try {
            Method get = fake.getClass().getMethod("getAnimationTick");
            Method getAnim = fake.getClass().getMethod("getAnimation");
            if (getAnim.invoke(fake) == null) {
                return;
            }
            Object tick = get.invoke(fake);
            if (!(tick instanceof Integer t)) {
                return;
            }
            Method set = method(fake, "setAnimationTick", t + 1);
            if (set != null) {
                set.invoke(fake, t + 1);
            }
        } catch (Throwable ignored) {
        }
    }

    /** A public one-argument method of that name that accepts the value (int for Integer). */
    private static Method method(Object target, String name, Object arg) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
            Class<?> p = m.getParameterTypes()[0];
            if (p.isInstance(arg) || (p == int.class && arg instanceof Integer)) {
                return m;
            }
        }
        return null;
    }

    /** Static field of that name on the class or a superclass; cached, misses included. */
    private static Object constant(Class<?> cls, String name) {
        String key = cls.getName() + '#' + name;
        Object cached = CONSTANTS.get(key);
        if (cached != null) {
            return cached == MISSING ? null : cached;
        }
        Object found = null;
        for (Class<?> c = cls; c != null && c != Object.class && found == null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    found = f.get(null);
                }
            } catch (Throwable ignored) {
            }
        }
        CONSTANTS.put(key, found == null ? MISSING : found);
        return found;
    }
}
